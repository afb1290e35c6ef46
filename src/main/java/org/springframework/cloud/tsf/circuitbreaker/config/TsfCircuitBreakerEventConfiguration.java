/*
 * Defines the state-transition consumer and the circuit breaker event collector beans, each only
 * when TsfCircuitBreakerFeignClientWrapper is on the classpath.
 */
package org.springframework.cloud.tsf.circuitbreaker.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.tsf.circuitbreaker.event.CircuitBreakerEventCollector;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventLogConsumer;
import org.springframework.cloud.tsf.circuitbreaker.instrument.feign.TsfCircuitBreakerFeignClientWrapper;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TsfCircuitBreakerEventConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(TsfCircuitBreakerEventConfiguration.class);

    /**
     * Exposed under the StateTransmitEventConsumer interface type, so any injection point asking
     * for that type, or a collection of it, can receive it.
     */
    @Bean
    @ConditionalOnClass(TsfCircuitBreakerFeignClientWrapper.class)
    public StateTransmitEventConsumer tsfCircuitBreakerStatsTransmitEvent() {
        logger.info("[TSF CIRCUIT BREAKER EVENT] TsfCircuitBreakerStatsTransmitEvent registered.");
        return new StateTransmitEventLogConsumer();

    }

    /**
     * Logged at info when created, so startup logs show whether the classpath condition matched.
     */
    @Bean
    @ConditionalOnClass(TsfCircuitBreakerFeignClientWrapper.class)
    public CircuitBreakerEventCollector circuitBreakerEventCollector() {
        logger.info("[TSF CIRCUIT BREAKER EVENT] CircuitBreakerEventCollector registered.");
        return new CircuitBreakerEventCollector();

    }


}
