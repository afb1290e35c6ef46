/*
 * Unchecked exception type that carries only a message string.
 */
package org.springframework.cloud.tsf.circuitbreaker.exception;

public class TsfCircuitBreakerException extends RuntimeException {

    public TsfCircuitBreakerException (String message) {
        super(message);
    }

}
