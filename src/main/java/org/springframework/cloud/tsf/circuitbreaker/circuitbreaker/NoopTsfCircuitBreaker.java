/*
 * A pass-through breaker: it always grants permission, discards every success and error report,
 * registers no event consumers and reports UNREGISTERED, so calls run as if no circuit breaking
 * applied.
 */
package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;

public class NoopTsfCircuitBreaker implements TsfCircuitBreaker {

    @Override
    public boolean tryAcquirePermission() {
        return true;
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onSuccess(long duration, TimeUnit durationUnit) {

    }

    @Override
    public void onError(Throwable t) {

    }

    @Override
    public void onError(long duration, TimeUnit durationUnit, Throwable t) {

    }

    @Override
    public CircuitBreakerState getState() {
        // R4jTsfCircuitBreakerImpl never returns this value, so it marks the no-op breaker.
        return CircuitBreakerState.UNREGISTERED;
    }

    @Override
    public void registerEventConsumer(Collection<StateTransmitEventConsumer> event) {

    }
}
