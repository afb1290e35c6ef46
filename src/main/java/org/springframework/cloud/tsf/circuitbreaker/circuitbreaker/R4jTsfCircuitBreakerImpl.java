/*
 * Adapts a resilience4j CircuitBreaker to the TsfCircuitBreaker interface: permission checks and
 * success or error reports go straight to the wrapped breaker, and its states are folded into the
 * TSF states. The rule and strategy are not used for decisions; they only travel with each
 * state-transition event handed to registered consumers, along with the breaker's metrics.
 */
package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.event.CircuitBreakerOnStateTransitionEvent;
import io.github.resilience4j.core.EventConsumer;
import io.github.resilience4j.core.EventProcessor;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.event.TsfCircuitBreakerStateTransmitEvent;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;

/**
 * TsfCircuitBreaker的resilience4j版本实现
 */
public class R4jTsfCircuitBreakerImpl implements TsfCircuitBreaker {

    private static final Logger logger = LoggerFactory.getLogger(R4jTsfCircuitBreakerImpl.class);

    /**
     * The wrapped breaker owns all counting and state; this class holds only these three
     * references.
     */
    private CircuitBreaker circuitBreaker;

    private CircuitBreakerRule rule;

    private CircuitBreakerStrategy strategy;


    public R4jTsfCircuitBreakerImpl(CircuitBreakerRule rule, CircuitBreakerStrategy strategy, CircuitBreaker circuitBreaker) {
        this.circuitBreaker = circuitBreaker;
        this.rule = rule;
        this.strategy = strategy;
    }

    @Override
    public boolean tryAcquirePermission() {
        return circuitBreaker.tryAcquirePermission();
    }

    @Override
    public void onSuccess() {
        // Reports a zero duration, so the success is recorded without a response time.
        onSuccess(0, TimeUnit.SECONDS);
    }

    @Override
    public void onSuccess(long duration, TimeUnit durationUnit) {
        circuitBreaker.onSuccess(duration, durationUnit);
    }

    @Override
    public void onError(Throwable t) {
        // As with onSuccess(), the error is recorded with a zero duration.
        onError(0, TimeUnit.SECONDS, t);
    }

    @Override
    public void onError(long duration, TimeUnit durationUnit, Throwable t) {
        circuitBreaker.onError(duration, durationUnit, t);
    }

    @Override
    public CircuitBreakerState getState() {
        // DISABLED counts as CLOSED and FORCED_OPEN as OPEN; every other resilience4j state, such
        // as HALF_OPEN, falls to HALF_OPEN.
        if (circuitBreaker.getState().equals(CircuitBreaker.State.DISABLED) ||
                circuitBreaker.getState().equals(CircuitBreaker.State.CLOSED)) {
            return CircuitBreakerState.CLOSED;
        } else if (circuitBreaker.getState().equals(CircuitBreaker.State.OPEN) ||
                circuitBreaker.getState().equals(CircuitBreaker.State.FORCED_OPEN)) {
            return CircuitBreakerState.OPEN;
        } else {
            return CircuitBreakerState.HALF_OPEN;
        }
    }


    /**
     * Registers on the wrapped breaker's event processor under the key matching the transition
     * event's class name, so only state transitions reach this listener; the consumers collection
     * is iterated at each event.
     */
    @Override
    public void registerEventConsumer(Collection<StateTransmitEventConsumer> consumers) {
        ((EventProcessor) circuitBreaker.getEventPublisher()).registerConsumer("CircuitBreakerOnStateTransitionEvent",
                new EventConsumer<CircuitBreakerOnStateTransitionEvent>() {
                    @Override
                    public void consumeEvent(CircuitBreakerOnStateTransitionEvent event) {
                        // Transitions into or out of DISABLED or FORCED_OPEN are dropped, since
                        // those names have no TsfCircuitBreakerState counterpart and valueOf below
                        // would throw IllegalArgumentException.
                        if (event.getStateTransition().getFromState() == CircuitBreaker.State.DISABLED ||
                                event.getStateTransition().getFromState() == CircuitBreaker.State.FORCED_OPEN ||
                                event.getStateTransition().getToState() == CircuitBreaker.State.DISABLED ||
                                event.getStateTransition().getToState() == CircuitBreaker.State.FORCED_OPEN) {
                            return;
                        }
                        // Converts by name, e.g. a resilience4j OPEN to HALF_OPEN transition
                        // becomes a TSF event from OPEN to HALF_OPEN.
                        CircuitBreakerState from = CircuitBreakerState.valueOf(event.getStateTransition().getFromState().toString());
                        CircuitBreakerState to = CircuitBreakerState.valueOf(event.getStateTransition().getToState().toString());

                        TsfCircuitBreakerStateTransmitEvent tsfEvent = new TsfCircuitBreakerStateTransmitEvent(event.getCircuitBreakerName(), from, to);
                        for (StateTransmitEventConsumer consumer : consumers) {
                            // Each consumer gets the same event object plus the rule, strategy and
                            // the metrics at the time of the transition.
                            consumer.consume(tsfEvent, rule, strategy, circuitBreaker.getMetrics());
                        }

                    }
                });
    }


}
