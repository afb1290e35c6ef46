/*
 * States a TSF circuit breaker reports, independent of the underlying framework.
 */
package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

/**
 * 熔断器状态
 */
public enum CircuitBreakerState {

    CLOSED,

    OPEN,

    HALF_OPEN,

    UNREGISTERED;


}
