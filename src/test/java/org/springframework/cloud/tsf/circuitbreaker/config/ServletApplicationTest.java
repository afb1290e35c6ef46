/*
 * Boots a servlet app on a random port with the TSF breaker, a Zuul proxy, a Feign client and
 * load-balanced RestTemplate and AsyncRestTemplate beans. All of these call back into the app's
 * /status/{code} and /instance endpoints. Each test drives one kind of client through failing
 * calls and then reads the breaker state from the CircuitBreakerService singleton through state().
 * The service names used are expected to resolve to this app and to have rules loaded at startup
 * for namespace ns-test. Nothing resets breakers between tests here, so each test works on a
 * service name of its own.
 */
package org.springframework.cloud.tsf.circuitbreaker.config;

import feign.Client;
import feign.Request;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.web.ZuulHandlerMapping;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.tsf.circuitbreaker.annotation.EnableTsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.event.CircuitBreakerEventCollector;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventLogConsumer;
import org.springframework.cloud.tsf.circuitbreaker.exception.TsfCircuitBreakerException;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

import standin.HostZuulPreFilter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

/**
 * RANDOM_PORT starts a real server, which the proxy and the load-balanced clients reach over HTTP.
 */
@SpringBootTest(classes = ServletApplicationTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServletApplicationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableTsfCircuitBreaker
    @EnableZuulProxy
    @EnableFeignClients(clients = FeignSvc.class)
    @RestController
    static class App {

        @Bean
        @LoadBalanced
        RestTemplate restTemplate() {
            return new RestTemplate();
        }

        @Bean
        @LoadBalanced
        AsyncRestTemplate asyncRestTemplate() {
            // Same as restTemplate, for calls whose results come back as futures.
            return new AsyncRestTemplate();
        }

        @Bean
        HostZuulPreFilter hostZuulPreFilter() {
            return new HostZuulPreFilter();
        }

        @GetMapping("/status/{code}")
        ResponseEntity<String> status(@PathVariable int code) {
            return ResponseEntity.status(code).body("status " + code);
        }

        /**
         * The instance 127.0.0.1 fails, the instance localhost answers.
         */
        @GetMapping("/instance")
        ResponseEntity<String> instance(@RequestHeader("Host") String host) {
            // The Host header carries the host the client connected to. This shows which instance
            // of inst-svc was chosen, and the two instances are told apart by it.
            return status(host.startsWith("127.0.0.1") ? 500 : 200);
        }
    }

    /**
     * Named feign-svc, so each call is made to that service through load balancing rather than to
     * a fixed URL.
     */
    @FeignClient("feign-svc")
    interface FeignSvc {
        @GetMapping("/status/{code}")
        String status(@PathVariable("code") int code);
    }

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private AsyncRestTemplate asyncRestTemplate;

    @Autowired
    private FeignSvc feignSvc;

    /**
     * This is the Feign transport bean; it is used directly below to send a request for a service
     * that has no servers.
     */
    @Autowired
    private Client feignClient;

    @Autowired
    private TestRestTemplate client;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ZuulProperties zuulProperties;

    @Autowired
    private ZuulHandlerMapping zuulHandlerMapping;

    @LocalServerPort
    private int port;

    /**
     * The same instance is read by every test, so breaker state from one test stays visible in the
     * others.
     */
    private final CircuitBreakerService service = CircuitBreakerService.getInstance();

    /**
     * Always reads GET /status/500 with no instance. Several tests read it this way after calls to
     * other paths, so they expect breakers that cover the whole service.
     */
    private CircuitBreakerState state(String serviceName) {
        return service.getState("ns-test", serviceName, "GET", "/status/500", null);
    }

    @Test
    void localRulesAreValidatedAndAppliedWithTheEventConsumers() {
        // Expects a gw-svc rule loaded at startup and still closed, because no gateway traffic
        // runs in this app.
        assertThat(state("gw-svc")).isEqualTo(CircuitBreakerState.CLOSED);
        assertThat(service.getServiceCircuitIsolationLevel("ns-test", "inst-svc").name()).isEqualTo("INSTANCE");
        // An invalid rule for invalid-svc must be rejected, so no breaker is registered for it.
        assertThat(state("invalid-svc")).isEqualTo(CircuitBreakerState.UNREGISTERED);
        // Exactly one state consumer bean must exist, and it must be the logging one.
        assertThat(context.getBeansOfType(StateTransmitEventConsumer.class).values())
                .hasOnlyElementsOfType(StateTransmitEventLogConsumer.class).hasSize(1);
        assertThat(context.getBeansOfType(CircuitBreakerEventCollector.class)).hasSize(1);
    }

    @Test
    void restTemplateFailuresOpenTheBreakerAndTheNextCallIsRefused() {
        // The default RestTemplate error handler turns each 500 into HttpServerErrorException. Two
        // of them are expected to reach the rule's failure threshold.
        for (int i = 0; i < 2; i++) {
            assertThatThrownBy(() -> restTemplate.getForObject("http://rest-svc/status/500", String.class))
                    .isInstanceOf(HttpServerErrorException.class);
        }
        assertThat(state("rest-svc")).isEqualTo(CircuitBreakerState.OPEN);
        // /status/200 would succeed, so the exception shows the breaker refused the call, and its
        // message names the service.
        assertThatThrownBy(() -> restTemplate.getForObject("http://rest-svc/status/200", String.class))
                .isInstanceOf(TsfCircuitBreakerException.class).hasMessageContaining("rest-svc");

        // A call that fails before an instance is chosen is not charged to this thread's last namespace.
        for (int i = 0; i < 2; i++) {
            // no-server-rest-svc has no instances, so the load balancer fails the call with
            // IllegalStateException before any HTTP request is made.
            assertThatThrownBy(() -> restTemplate.getForObject("http://no-server-rest-svc/status/200", String.class))
                    .isInstanceOf(IllegalStateException.class);
        }
        // CLOSED, rather than UNREGISTERED, shows that a rule exists for this service but none of
        // the failures were recorded against it.
        assertThat(state("no-server-rest-svc")).isEqualTo(CircuitBreakerState.CLOSED);
    }

    @Test
    void asyncRestTemplateOutcomesReachTheBreaker() {
        for (int i = 0; i < 2; i++) {
            // get() wraps the server error in ExecutionException.
            assertThatThrownBy(() -> asyncRestTemplate.getForEntity("http://async-svc/status/500", String.class).get())
                    .isInstanceOf(ExecutionException.class);
        }
        // The outcome of an async call may be recorded after get() returns, so the state is polled
        // for up to five seconds instead of read once.
        await().atMost(Duration.ofSeconds(5)).until(() -> state("async-svc") == CircuitBreakerState.OPEN);
    }

    @Test
    void feignOutcomesReachTheBreaker() {
        // One success first shows the Feign path works before it is driven into failures.
        assertThat(feignSvc.status(200)).isEqualTo("status 200");
        for (int i = 0; i < 3; i++) {
            // Feign reports the 500 answer as a RuntimeException. Three failures are expected to
            // open the breaker even after the earlier success.
            assertThatThrownBy(() -> feignSvc.status(500)).isInstanceOf(RuntimeException.class);
        }
        assertThat(state("feign-svc")).isEqualTo(CircuitBreakerState.OPEN);

        // A call that fails before an instance is chosen is not charged to this thread's last namespace.
        Request request = Request.create(Request.HttpMethod.GET, "http://no-server-feign-svc/status/200",
                Collections.emptyMap(), null, StandardCharsets.UTF_8, null);
        for (int i = 0; i < 2; i++) {
            // The raw request goes straight to the transport for a service without servers, so it
            // fails before any instance is chosen.
            assertThatThrownBy(() -> feignClient.execute(request, new Request.Options())).isInstanceOf(RuntimeException.class);
        }
        assertThat(state("no-server-feign-svc")).isEqualTo(CircuitBreakerState.CLOSED);
    }

    @Test
    void zuulRoutedFailuresAndRoutingErrorsOpenTheBreaker() {
        // /zr is expected to route to zuul-svc, which answers normally before the failures start.
        assertThat(client.getForEntity("/zr/status/200", String.class).getBody()).isEqualTo("status 200");
        for (int i = 0; i < 3; i++) {
            // The proxy passes the 500 through as it is.
            assertThat(client.getForEntity("/zr/status/500", String.class).getStatusCodeValue()).isEqualTo(500);
            // /down routes to a service that cannot be reached, so the proxy itself fails the call
            // with a non-2xx answer.
            assertThat(client.getForEntity("/down/status/200", String.class).getStatusCode().is2xxSuccessful()).isFalse();
        }
        // Both breakers opening shows that 5xx answers and routing errors are both counted as
        // failures.
        assertThat(state("zuul-svc")).isEqualTo(CircuitBreakerState.OPEN);
        assertThat(state("down-svc")).isEqualTo(CircuitBreakerState.OPEN);

        // A route to a plain URL beside them passes the downstream's answer through.
        zuulProperties.getRoutes().put("plain",
                new ZuulProperties.ZuulRoute("plain", "/plain/**", null, "http://localhost:" + port, true, null, null));
        // Marking the mapping dirty makes Zuul register routes again from the properties; without
        // this, /plain is not mapped.
        zuulHandlerMapping.setDirty(true);
        ResponseEntity<String> plain = client.getForEntity("/plain/status/503", String.class);
        assertThat(plain.getStatusCodeValue()).isEqualTo(503);
        assertThat(plain.getBody()).isEqualTo("status 503");
    }

    @Test
    void failingInstanceIsNoLongerChosen() {
        int failures = 0;
        for (int i = 0; i < 4; i++) {
            try {
                restTemplate.getForObject("http://inst-svc/instance", String.class);
            } catch (HttpServerErrorException e) {
                failures++;
            }
        }
        // Those two failures are expected to open the breaker for that instance only.
        assertThat(failures).isEqualTo(2);
        // With the failing instance left out of selection, every call now lands on localhost and
        // succeeds.
        for (int i = 0; i < 4; i++) {
            assertThat(restTemplate.getForObject("http://inst-svc/instance", String.class)).isEqualTo("status 200");
        }
    }
}
