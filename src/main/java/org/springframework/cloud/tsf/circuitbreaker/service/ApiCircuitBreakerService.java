package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreaker;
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

    private Map<String, TsfCircuitBreaker> apiCircuitBreakerMap = new ConcurrentHashMap<>();

    public ApiCircuitBreakerService(CircuitBreakerRule rule, Collection<StateTransmitEventConsumer> eventConsumers) {
        String serviceId = CircuitBreakerUtil.append(rule.getTargetNamespaceId(), rule.getTargetServiceName());
        for (CircuitBreakerStrategy strategy : rule.getStrategyList()) {
            for (CircuitBreakerApi api : strategy.getApiList()) {
                String apiName = apiName(api.getMethod().toUpperCase(), api.getPath());
                TsfCircuitBreaker circuitBreaker =
                        CircuitBreakerFactory.newTsfCircuitBreaker(CircuitBreakerUtil.append(serviceId, apiName), rule, strategy);
                CircuitBreakerUtil.registerConsumer(circuitBreaker, eventConsumers);
                apiCircuitBreakerMap.put(apiName, circuitBreaker);
            }
        }
    }

    private static String apiName(String method, String api) {
        return CircuitBreakerUtil.append(method, api);
    }

    @Override
    public boolean tryAcquirePermission(String serviceName, String method, String api) {
        TsfCircuitBreaker circuitBreaker = apiCircuitBreakerMap.get(apiName(method, api));
        return circuitBreaker == null || circuitBreaker.tryAcquirePermission();
    }

    @Override
    public void handleSuccessfulServiceRequest(String serviceName, String method, String api, long responseTime, Server instance) {
        TsfCircuitBreaker circuitBreaker = apiCircuitBreakerMap.get(apiName(method, api));
        if (circuitBreaker != null) {
            circuitBreaker.onSuccess(responseTime, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void handleFailedServiceRequest(String serviceName, String method, String api, Server instance, Throwable t) {
        TsfCircuitBreaker circuitBreaker = apiCircuitBreakerMap.get(apiName(method, api));
        if (circuitBreaker != null) {
            circuitBreaker.onError(t);
        }
    }

    @Override
    public Set<Server> getOpenInstances(String serviceName, List<Server> serverList) {
        return Collections.emptySet();
    }

    @Override
    public CircuitBreakerState getState(String serviceName, String method, String api, Server instance) {
        TsfCircuitBreaker circuitBreaker = apiCircuitBreakerMap.get(apiName(method, api));
        return circuitBreaker == null ? CircuitBreakerState.UNREGISTERED : circuitBreaker.getState();
    }

    public Set<String> getAllApiName() {
        return apiCircuitBreakerMap.keySet();
    }
}
