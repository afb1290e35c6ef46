/*
 * Runs a demo that calls a load-balanced service named "backend" whose endpoints live in this same
 * application. /call/{path} forwards to /backend/{path} through the breaker-instrumented
 * RestTemplate and turns each outcome into a response: the body, the backend's error status, or
 * 503 when the breaker refuses the call.
 */
package example;

import com.ecwid.consul.v1.ConsulClient;
import com.tencent.tsf.consul.TsfConsulClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.tsf.circuitbreaker.annotation.EnableTsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.exception.TsfCircuitBreakerException;
import org.springframework.context.annotation.Bean;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Calls the downstream service "backend" through Ribbon; backend's server list points back at this
 * application, whose /backend/ok answers and /backend/fail fails.
 */
@SpringBootApplication
@EnableTsfCircuitBreaker
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    @LoadBalanced
    RestTemplate restTemplate() {
        return new RestTemplate();
    }

    /**
     * What the platform host would give: the client of the Consul (stand-in) that holds the rules.
     */
    @Bean
    TsfConsulClient tsfConsulClient(ConsulClient consulClient) {
        return new TsfConsulClient(consulClient);
    }

    @GetMapping("/call/{path}")
    ResponseEntity<String> call(@PathVariable String path) {
        try {
            // restTemplate() is called on the configuration proxy, so it returns the single
            // load-balanced bean, not a new plain template that could not resolve "backend".
            return ResponseEntity.ok(restTemplate().getForObject("http://backend/backend/" + path, String.class));
        } catch (HttpStatusCodeException e) {
            // A 4xx or 5xx from backend keeps its status; for example, /call/fail gives 500
            // "backend answered 500" while the breaker still lets calls through.
            return ResponseEntity.status(e.getRawStatusCode()).body("backend answered " + e.getRawStatusCode() + "\n");
        } catch (TsfCircuitBreakerException e) {
            // A refused call never reaches backend; the refusal becomes a 503 carrying the
            // breaker's message.
            return ResponseEntity.status(503).body(e.getMessage() + "\n");
        }
    }

    @GetMapping("/backend/ok")
    String ok() {
        return "ok\n";
    }

    @GetMapping("/backend/fail")
    ResponseEntity<String> fail() {
        // Always 500, so every call through /call/fail ends with a status the breaker can record
        // as a failure.
        return ResponseEntity.status(500).body("fail\n");
    }
}
