/*
 * Callback for one breaker state transition, receiving the event together with the rule, strategy
 * and resilience4j metrics that applied to it.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;

public interface StateTransmitEventConsumer {

	void consume(
			TsfCircuitBreakerStateTransmitEvent event,
			CircuitBreakerRule rule,
			CircuitBreakerStrategy strategy,
			CircuitBreaker.Metrics metrics
	);
}
