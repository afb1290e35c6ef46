/*
 * Adapts one TsfCircuitBreaker to the service interface by ignoring the service, API and instance
 * arguments. It serves SERVICE level directly, and is also the per-API breaker inside
 * ApiCircuitBreakerService. Event consumers are attached once, when it is constructed.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;

/**
 * SERVICE level: one breaker for every call to the service, whatever API or instance it goes to.
 */
public class SingleTsfCircuitBreakerService implements ICircuitBreakerService {

    private TsfCircuitBreaker circuitBreaker;

    public SingleTsfCircuitBreakerService(TsfCircuitBreaker circuitBreaker, Collection<StateTransmitEventConsumer> eventConsumers) {
        this.circuitBreaker = circuitBreaker;
        CircuitBreakerUtil.registerConsumer(circuitBreaker, eventConsumers);
    }

    @Override
    public boolean tryAcquirePermission(String serviceName, String method, String api) {
        return circuitBreaker.tryAcquirePermission();
    }

    @Override
    public void handleSuccessfulServiceRequest(String serviceName, String method, String api, long responseTime, Server instance) {
        // The response time is in ms; a call longer than slowCallDurationThreshold counts as slow,
        // even though it succeeded.
        circuitBreaker.onSuccess(responseTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public void handleFailedServiceRequest(String serviceName, String method, String api, Server instance, Throwable t) {
        // The throwable is handed to the breaker, which counts it as a failure.
        circuitBreaker.onError(t);
    }

    @Override
    public Set<Server> getOpenInstances(String serviceName, List<Server> serverList) {
        // A single breaker for the whole service never ejects individual instances.
        return Collections.emptySet();
    }

    @Override
    public CircuitBreakerState getState(String serviceName, String method, String api, Server instance) {
        return circuitBreaker.getState();
    }
}
