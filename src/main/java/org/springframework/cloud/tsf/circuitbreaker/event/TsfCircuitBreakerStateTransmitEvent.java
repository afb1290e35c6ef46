/*
 * Mutable holder for one breaker transition: the breaker name plus its source and target states.
 * The constructor takes the name first, then from and to. toString renders all three fields, and
 * StateTransmitEventLogConsumer logs that text for each transition it receives.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;

public class TsfCircuitBreakerStateTransmitEvent {
	private CircuitBreakerState from;
	private CircuitBreakerState to;
	private String circuitBreakerName;

	public TsfCircuitBreakerStateTransmitEvent(String circuitBreakerName, CircuitBreakerState from, CircuitBreakerState to) {
		this.from = from;
		this.to = to;
		this.circuitBreakerName = circuitBreakerName;
	}

	public CircuitBreakerState getFrom() {
		return from;
	}

	public void setFrom(CircuitBreakerState from) {
		this.from = from;
	}

	public CircuitBreakerState getTo() {
		return to;
	}

	public void setTo(CircuitBreakerState to) {
		this.to = to;
	}

	public String getCircuitBreakerName() {
		return circuitBreakerName;
	}

	public void setCircuitBreakerName(String circuitBreakerName) {
		this.circuitBreakerName = circuitBreakerName;
	}

	@Override
	public String toString() {
		return "TsfCircuitBreakerStateTransmitEvent{" +
				"from=" + from +
				", to=" + to +
				", circuitBreakerName='" + circuitBreakerName + '\'' +
				'}';
	}
}
