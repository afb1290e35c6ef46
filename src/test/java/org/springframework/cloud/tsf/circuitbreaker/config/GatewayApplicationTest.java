/*
 * Boots a reactive gateway app on a random port with the TSF circuit breaker turned on. Its own
 * controller answers /status/{code} with that status, so gateway routes can call back into the
 * same server. The test first sends failing calls through the /gw route and checks that the
 * breaker for gw-svc in namespace ns-test opens, and that the next routed call is refused. It then
 * adds a plain URL route at runtime and checks that a downstream error reaches the client
 * untouched.
 */
package org.springframework.cloud.tsf.circuitbreaker.config;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.filter.FilterDefinition;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.cloud.tsf.circuitbreaker.annotation.EnableTsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.ResponseEntity;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;
import standin.HostGatewayFilter;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A real server on a random port is needed because the gateway and the added route make real HTTP
 * calls back to this app. The properties force the reactive stack and switch the gateway on.
 */
@SpringBootTest(classes = GatewayApplicationTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.main.web-application-type=reactive", "spring.cloud.gateway.enabled=true"})
class GatewayApplicationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableTsfCircuitBreaker
    @RestController
    static class App {

        @Bean
        HostGatewayFilter hostGatewayFilter() {
            return new HostGatewayFilter();
        }

        @GetMapping("/status/{code}")
        ResponseEntity<String> status(@PathVariable int code) {
            // Answers with the status taken from the path and the body "status N". A matching body
            // therefore proves that the controller itself replied, rather than an error built on
            // the way.
            return ResponseEntity.status(code).body("status " + code);
        }
    }

    @Autowired
    private WebTestClient client;

    @Autowired
    private RouteDefinitionWriter routes;

    @Autowired
    private ApplicationContext context;

    @LocalServerPort
    private int port;

    @Test
    void routedFailuresOpenTheBreakerAndTheRouteIsRefused() {
        // Two 503 answers from the routed service are expected to be enough failures to open the
        // gw-svc breaker.
        for (int i = 0; i < 2; i++) {
            client.get().uri("/gw/status/503").exchange().expectStatus().isEqualTo(503);
        }
        // The failures went to /gw/status/503, but the state is read for /gw/status/200. OPEN here
        // means the breaker covers the whole service and does not depend on the path.
        assertThat(CircuitBreakerService.getInstance().getState("ns-test", "gw-svc", "GET", "/gw/status/200", null))
                .isEqualTo(CircuitBreakerState.OPEN);
        // This path would get 200 from the controller, so a 5xx shows that the open breaker
        // refused the call before it was sent downstream.
        client.get().uri("/gw/status/200").exchange().expectStatus().is5xxServerError();

        // A route to a plain URL beside it passes the downstream's answer through.
        RouteDefinition plain = new RouteDefinition("plain=http://localhost:" + port + ",Path=/plain/**");
        // StripPrefix=1 drops the first path segment, so /plain/status/503 reaches the controller
        // as /status/503.
        plain.getFilters().add(new FilterDefinition("StripPrefix=1"));
        // block() waits until the definition is stored before the refresh below reloads routes.
        routes.save(Mono.just(plain)).block();
        // Without this event the gateway keeps its old route table and /plain would not be
        // matched.
        context.publishEvent(new RefreshRoutesEvent(this));
        // Both the status and the body must equal the controller's own 503 answer, so nothing on
        // this route replaced the downstream error.
        client.get().uri("/plain/status/503").exchange().expectStatus().isEqualTo(503)
                .expectBody(String.class).isEqualTo("status 503");
    }
}
