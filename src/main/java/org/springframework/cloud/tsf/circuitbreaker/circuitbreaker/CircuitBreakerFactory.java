/*
 * Turns one strategy of a rule into a configured resilience4j CircuitBreaker and wraps it as a
 * TsfCircuitBreaker. The service classes call this once for each breaker they keep, passing a name
 * that identifies what the breaker covers.
 */
package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;

import java.time.Duration;

import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;

/**
 * 根据熔断策略创建 resilience4j 熔断器
 */
public class CircuitBreakerFactory {

    /**
     * Open breakers made here move to half-open only when a call asks for permission after the
     * wait.
     */
    public static TsfCircuitBreaker newTsfCircuitBreaker(String name, CircuitBreakerRule rule, CircuitBreakerStrategy strategy) {
        return newTsfCircuitBreaker(name, rule, strategy, false);
    }

    /**
     * @param automaticTransitionFromOpenToHalfOpen whether an open breaker half-opens by itself
     *                                              after the wait, without a call asking it
     */
    public static TsfCircuitBreaker newTsfCircuitBreaker(String name, CircuitBreakerRule rule, CircuitBreakerStrategy strategy,
                                                         boolean automaticTransitionFromOpenToHalfOpen) {
        // Percentages become resilience4j rate thresholds and millisecond values become Durations;
        // the window counts calls. For example, with window 4, minimum 2 and failure 50, two
        // failed calls give a rate of 100%, which is at least 50, so the breaker opens.
        CircuitBreakerConfig config = CircuitBreakerConfig.custom()
                .failureRateThreshold(strategy.getFailureRateThreshold())
                .slowCallRateThreshold(strategy.getSlowCallRateThreshold())
                .slowCallDurationThreshold(Duration.ofMillis(strategy.getSlowCallDurationThreshold()))
                .waitDurationInOpenState(Duration.ofMillis(strategy.getWaitDurationInOpenState()))
                .slidingWindowSize(strategy.getSlidingWindowSize())
                .minimumNumberOfCalls(strategy.getMinimumNumberOfCalls())
                .automaticTransitionFromOpenToHalfOpenEnabled(automaticTransitionFromOpenToHalfOpen)
                .build();
        // The wrapper keeps the rule and strategy next to the breaker, which is named by name.
        return new R4jTsfCircuitBreakerImpl(rule, strategy, CircuitBreaker.of(name, config));
    }
}
