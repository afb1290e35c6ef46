/*
 * Small helpers shared by the service classes: joining names with "#", attaching event consumers
 * to a breaker, and formatting the refusal message.
 */
package org.springframework.cloud.tsf.circuitbreaker.util;

import java.util.Collection;

import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;

public class CircuitBreakerUtil {

    public static String append(String a, String b) {
        // Nothing is escaped, so parts that contain "#" can collide: append("a#b","c") equals
        // append("a","b#c").
        return a + "#" + b;
    }

    /**
     * Without consumers (CircuitBreakerService not initialised) the breaker gets none.
     */
    public static void registerConsumer(TsfCircuitBreaker circuitBreaker, Collection<StateTransmitEventConsumer> consumers) {
        if (consumers != null) {
            circuitBreaker.registerEventConsumer(consumers);
        }
    }

    public static String generateCircuitBreakerExceptionMsg(String namespaceId, String serviceName, String method, String api) {
        // null arguments appear as "null"; the example application returns this text as its 503
        // body.
        return String.format("[TSF CIRCUIT BREAKER] Request refused, circuit breaker is open. namespaceId: %s, serviceName: %s, method: %s, api: %s",
                namespaceId, serviceName, method, api);
    }
}
