package org.springframework.cloud.tsf.circuitbreaker.constant;

/**
 * Holds one failure instance created when the class loads and shared by everyone who reads it, so
 * no new throwable is built for each failing status.
 */
public class TsfCircuitBreakerConstant {

    /**
     * Reported as the failure of a call whose response status is 400 or more.
     */
    public static final Throwable MOCK_EXCEPTION = new RuntimeException("Response status is 400 or more.");
}
