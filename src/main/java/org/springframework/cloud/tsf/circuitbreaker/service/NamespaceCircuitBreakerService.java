/*
 * Dispatches circuit-breaker calls within one namespace to a ServiceCircuitBreakerService chosen
 * by target service name. updateCircuitBreakerRule installs or replaces a service's handler and
 * disableCircuitBreaker removes it. Calls for an empty or unregistered service name fall back:
 * permission is granted, outcomes are dropped, the open set is null, the state is UNREGISTERED and
 * the isolation level is SERVICE.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;

public class NamespaceCircuitBreakerService implements ICircuitBreakerService {

    private static final Logger logger = LoggerFactory.getLogger(NamespaceCircuitBreakerService.class);

    /**
     * Used only in the disable log line.
     */
    private String targetNamespaceId;

    /**
     * Concurrent map so rule updates and removals can happen while requests are being routed.
     */
    private Map<String, ServiceCircuitBreakerService> serviceCircuitBreakerServiceMap = new ConcurrentHashMap<>();

    /**
     * The same collection is passed to every service handler; it may be null, which
     * InstanceCircuitBreakerService turns into an empty list.
     */
    private Collection<StateTransmitEventConsumer> eventConsumers;

    protected NamespaceCircuitBreakerService(String targetNamespaceId,
                                          Collection<StateTransmitEventConsumer> eventConsumers){
        this.targetNamespaceId = targetNamespaceId;
        this.eventConsumers = eventConsumers;
    }

    /**
     * Replaces the whole handler, so the breakers and their recorded outcomes under the previous
     * rule for that service are dropped and rebuilt from scratch.
     */
    public void updateCircuitBreakerRule(CircuitBreakerRule rule){
        String serviceName = rule.getTargetServiceName();
        ServiceCircuitBreakerService service = new ServiceCircuitBreakerService(rule, eventConsumers);
        serviceCircuitBreakerServiceMap.put(serviceName, service);
    }



    @Override
    public boolean tryAcquirePermission(String serviceName, String method, String api) {
        if(StringUtils.isEmpty(serviceName)){
            return true;
        }
        ICircuitBreakerService service = serviceCircuitBreakerServiceMap.get(serviceName);
        if(service==null){
            return true;
        }else{
            return service.tryAcquirePermission(serviceName, method, api);
        }
    }

    /**
     * Outcomes for services without a rule are silently discarded.
     */
    @Override
    public void handleSuccessfulServiceRequest(String serviceName, String method, String api, long responseTime, Server instance) {
        if(StringUtils.isEmpty(serviceName)){
            return;
        }
        ICircuitBreakerService service = serviceCircuitBreakerServiceMap.get(serviceName);
        if(service!=null) {
            service.handleSuccessfulServiceRequest(serviceName, method, api, responseTime, instance);
        }
    }

    @Override
    public void handleFailedServiceRequest(String serviceName, String method, String api, Server instance, Throwable t) {
        if(StringUtils.isEmpty(serviceName)){
            return;
        }
        ICircuitBreakerService service = serviceCircuitBreakerServiceMap.get(serviceName);
        if(service!=null) {
            service.handleFailedServiceRequest(serviceName, method, api, instance, t);
        }
    }

    /**
     * Returns null, not an empty set, when there is no rule; callers must handle null.
     */
    @Override
    public Set<Server> getOpenInstances(String serviceName, List<Server> serverList) {
        if(StringUtils.isEmpty(serviceName)){
            return null;
        }
        ICircuitBreakerService service = serviceCircuitBreakerServiceMap.get(serviceName);
        if(service!=null) {
            return service.getOpenInstances(serviceName, serverList);
        }
        return null;
    }

    @Override
    public CircuitBreakerState getState(String serviceName, String method, String api, Server instance) {
        if(StringUtils.isEmpty(serviceName)){
            return CircuitBreakerState.UNREGISTERED;
        }
        ServiceCircuitBreakerService serviceCircuitBreakerService = serviceCircuitBreakerServiceMap.get(serviceName);
        if(serviceCircuitBreakerService != null){
            return serviceCircuitBreakerService.getState(serviceName, method, api, instance);
        }else{
            return CircuitBreakerState.UNREGISTERED;
        }
    }

    /**
     * A service without a rule is reported at SERVICE level.
     */
    public TsfCircuitBreakerIsolationLevelEnum getServiceCircuitIsolationLevel(String serviceName){
        if(StringUtils.isEmpty(serviceName)){
            return TsfCircuitBreakerIsolationLevelEnum.SERVICE;
        }
        ServiceCircuitBreakerService service = serviceCircuitBreakerServiceMap.get(serviceName);
        if(service!=null) {
            return service.getIsolationLevel();
        }
        return TsfCircuitBreakerIsolationLevelEnum.SERVICE;
    }

    /**
     * Returns true only when a handler existed and was removed.
     */
    public boolean disableCircuitBreaker(String serviceName){
        if(StringUtils.isEmpty(serviceName)){
            return false;
        }
        Boolean flag = serviceCircuitBreakerServiceMap.remove(serviceName) != null;
        if(flag){
            logger.info("[TSF CIRCUIT BREAKER] Disable Target NamespaceID {} Service {} CircuitBreakerRule.",
                    targetNamespaceId, serviceName);
        }
        return flag;
    }

}
