/*
 * Turns one rule into the delegate matching its isolation level, and forwards every interface call
 * to it. SERVICE level shares a single breaker named namespace#service across all calls, INSTANCE
 * level keeps a breaker per backend instance, and API level uses an ApiCircuitBreakerService. The
 * rule's level must be one of these three, or circuitBreakerService stays null.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;

public class ServiceCircuitBreakerService implements ICircuitBreakerService{

    private static final Logger logger = LoggerFactory.getLogger(ServiceCircuitBreakerService.class);

    private String serviceName;

    private TsfCircuitBreakerIsolationLevelEnum isolationLevel;

    /**
     * Assigned once in the constructor and never changed afterwards.
     */
    private ICircuitBreakerService circuitBreakerService;

    protected ServiceCircuitBreakerService(CircuitBreakerRule rule,
                                           Collection<StateTransmitEventConsumer> eventConsumers){
        this.serviceName = rule.getTargetServiceName();
        this.isolationLevel = rule.getIsolationLevel();
        String targetNamespaceId = rule.getTargetNamespaceId();
        if(isolationLevel == TsfCircuitBreakerIsolationLevelEnum.SERVICE){
            //SINGLE
            CircuitBreakerStrategy strategy = rule.getStrategyList().get(0);

            // Only the first strategy of the rule configures the single shared breaker.
            this.circuitBreakerService =
                    new SingleTsfCircuitBreakerService(
                            CircuitBreakerFactory.newTsfCircuitBreaker(
                                    targetNamespaceId + "#" + serviceName, rule, strategy), eventConsumers);
        }
        // The namespace and service joined by CircuitBreakerUtil.append become the name used in
        // the instance service's log lines.
        if(isolationLevel == TsfCircuitBreakerIsolationLevelEnum.INSTANCE){
            //INSTANCE
            this.circuitBreakerService = new InstanceCircuitBreakerService(rule, eventConsumers,
                    CircuitBreakerUtil.append(targetNamespaceId, serviceName));
        }
        if(isolationLevel == TsfCircuitBreakerIsolationLevelEnum.API){
            //API
            this.circuitBreakerService = new ApiCircuitBreakerService(rule, eventConsumers);
        }
    }

    /**
     * Each method from here on forwards unchanged, so behaviour on null or unknown input is the
     * delegate's.
     */
    @Override
    public boolean tryAcquirePermission(String serviceName, String method, String api) {
        return circuitBreakerService.tryAcquirePermission(serviceName, method, api);
    }

    @Override
    public void handleSuccessfulServiceRequest(String serviceName, String method, String api, long responseTime, Server instance) {
        circuitBreakerService.handleSuccessfulServiceRequest(serviceName, method, api, responseTime, instance);
    }

    @Override
    public void handleFailedServiceRequest(String serviceName, String method, String api, Server instance, Throwable t) {
        circuitBreakerService.handleFailedServiceRequest(serviceName, method, api, instance, t);
    }

    /**
     * Only the INSTANCE delegate is shown filling this set, from breakers that have moved to open.
     */
    @Override
    public Set<Server> getOpenInstances(String serviceName, List<Server> serverList) {
        return circuitBreakerService.getOpenInstances(serviceName, serverList);
    }

    @Override
    public CircuitBreakerState getState(String serviceName, String method, String api, Server instance) {
        return circuitBreakerService.getState(serviceName, method, api, instance);
    }

    /**
     * Read by NamespaceCircuitBreakerService to report a service's isolation level.
     */
    public TsfCircuitBreakerIsolationLevelEnum getIsolationLevel() {
        return isolationLevel;
    }

    /**
     * Returns null unless the level is API. The cast relies on the API branch of the constructor
     * being the only one that stores an ApiCircuitBreakerService.
     */
    public Set<String> getAllApiName(){
        if(isolationLevel == TsfCircuitBreakerIsolationLevelEnum.API){
            return ((ApiCircuitBreakerService) circuitBreakerService).getAllApiName();
        }else{
            return null;
        }
    }
}
