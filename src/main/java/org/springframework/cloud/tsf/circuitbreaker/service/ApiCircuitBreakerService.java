/*
 * Keys are built in the constructor and never changed afterwards, so lookups run without locks on
 * the ConcurrentHashMap. Each API breaker is a SingleTsfCircuitBreakerService that receives the
 * event consumers, and calls are routed to it by method and path. Instances are never ejected at
 * this level.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerApi;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;

/**
 * API level: one breaker per API (HTTP method and path) that the rule's strategies list, keyed
 * method#path and named namespace#service#method#path. Calls to an API not listed pass.
 */
public class ApiCircuitBreakerService implements ICircuitBreakerService {

    private Map<String, SingleTsfCircuitBreakerService> apiCircuitBreakerMap = new ConcurrentHashMap<>();

    public ApiCircuitBreakerService(CircuitBreakerRule rule, Collection<StateTransmitEventConsumer> eventConsumers) {
        // For example, ns-test and svc give "ns-test#svc"; the API GET /a then gives the key
        // "GET#/a" and the breaker name "ns-test#svc#GET#/a".
        String serviceId = CircuitBreakerUtil.append(rule.getTargetNamespaceId(), rule.getTargetServiceName());
        // Expects a rule that passed validate; a null apiList would throw here.
        for (CircuitBreakerStrategy strategy : rule.getStrategyList()) {
            for (CircuitBreakerApi api : strategy.getApiList()) {
                String apiName = apiName(api.getMethod().toUpperCase(), api.getPath());
                // An API listed under two strategies keeps the breaker of the later one, because
                // put replaces the earlier entry.
                apiCircuitBreakerMap.put(apiName, new SingleTsfCircuitBreakerService(
                        CircuitBreakerFactory.newTsfCircuitBreaker(CircuitBreakerUtil.append(serviceId, apiName), rule, strategy),
                        eventConsumers));
            }
        }
    }

    private static String apiName(String method, String api) {
        return CircuitBreakerUtil.append(method, api);
    }

    @Override
    public boolean tryAcquirePermission(String serviceName, String method, String api) {
        // The method is used as given, so only an upper-case method matches; "get" finds no
        // breaker and the call is allowed.
        ICircuitBreakerService service = apiCircuitBreakerMap.get(apiName(method, api));
        return service == null || service.tryAcquirePermission(serviceName, method, api);
    }

    @Override
    public void handleSuccessfulServiceRequest(String serviceName, String method, String api, long responseTime, Server instance) {
        ICircuitBreakerService service = apiCircuitBreakerMap.get(apiName(method, api));
        if (service != null) {
            service.handleSuccessfulServiceRequest(serviceName, method, api, responseTime, instance);
        }
    }

    @Override
    public void handleFailedServiceRequest(String serviceName, String method, String api, Server instance, Throwable t) {
        ICircuitBreakerService service = apiCircuitBreakerMap.get(apiName(method, api));
        if (service != null) {
            service.handleFailedServiceRequest(serviceName, method, api, instance, t);
        }
    }

    @Override
    public Set<Server> getOpenInstances(String serviceName, List<Server> serverList) {
        // API breakers never remove instances from Ribbon's choices.
        return Collections.emptySet();
    }

    @Override
    public CircuitBreakerState getState(String serviceName, String method, String api, Server instance) {
        ICircuitBreakerService service = apiCircuitBreakerMap.get(apiName(method, api));
        // UNREGISTERED tells callers that no breaker covers this API.
        return service == null ? CircuitBreakerState.UNREGISTERED : service.getState(serviceName, method, api, instance);
    }

    public Set<String> getAllApiName() {
        // A live view of the keys, in "METHOD#path" form.
        return apiCircuitBreakerMap.keySet();
    }
}
