/*
 * Keeps the instance circuit-breaker service's set of open breakers in step with state
 * transitions. Entering OPEN registers the breaker name, and leaving OPEN removes it; the rule,
 * strategy and metrics are not used.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;
import org.springframework.cloud.tsf.circuitbreaker.service.InstanceCircuitBreakerService;

public class InstanceStateConsumer implements StateTransmitEventConsumer {
	private static final Logger logger = LoggerFactory.getLogger(InstanceStateConsumer.class);

	private InstanceCircuitBreakerService instanceCircuitBreakerService;

	public InstanceStateConsumer(InstanceCircuitBreakerService instanceCircuitBreakerService) {
		this.instanceCircuitBreakerService = instanceCircuitBreakerService;
	}

	@Override
	public void consume(
			TsfCircuitBreakerStateTransmitEvent event,
			CircuitBreakerRule rule,
			CircuitBreakerStrategy strategy,
			CircuitBreaker.Metrics metrics
	) {
		if (event.getTo() == CircuitBreakerState.OPEN) {
			instanceCircuitBreakerService.moveToOpen(event.getCircuitBreakerName());
		}
		// Tested separately from the check above, so an OPEN-to-OPEN event would register the name
		// and then remove it.
		if (event.getFrom() == CircuitBreakerState.OPEN) {
			instanceCircuitBreakerService.removeOpenInstance(event.getCircuitBreakerName());
		}
	}
}
