/*
 * Holds the active circuit breaker rules per target namespace and routes each request callback to
 * that namespace's NamespaceCircuitBreakerService. Rules arrive through init or
 * updateCircuitBreakerRule. These create the namespace service on first use and record the
 * namespace under the rule's service name in a reverse index. Lookups for a namespace with no
 * service fall back to permissive answers: permission granted, state UNREGISTERED, isolation level
 * SERVICE, and request outcomes dropped. Both maps are concurrent, and the single instance is
 * reached through getInstance.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.Collection;
import java.util.HashSet;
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

/**
 * 管理全部熔断规则，提供整体访问接口，该类是单例。
 * 支持服务级别的熔断和接口级别的熔断。
 */
public class CircuitBreakerService {
    private final static Logger logger = LoggerFactory.getLogger(CircuitBreakerService.class);

    /**
     * The holder class is initialised by the JVM on the first call, so the instance is created
     * lazily and exactly once.
     */
    public static CircuitBreakerService getInstance() {
        return CircuitBreakerHolder.instance;
    }

    private static class CircuitBreakerHolder {
        final static CircuitBreakerService instance = new CircuitBreakerService();
    }

    private CircuitBreakerService() {
    }

    //Map<targetNamespaceId, NamespaceCircuitBreakerService>
    private Map<String, NamespaceCircuitBreakerService> namespaceCircuitBreakerServiceMap = new ConcurrentHashMap<>();
    /**
     * Reverse index from service name to the namespace ids holding a rule for it, used by
     * getAllNamespaceOpenInstances. The inner sets are concurrent, so they can change while
     * they are iterated.
     */
    private Map<String, Set<String>> serviceNamespaceMap = new ConcurrentHashMap<>();
    /**
     * Handed to each NamespaceCircuitBreakerService when it is created. Namespace services created
     * before init runs receive null here, so init should come first.
     */
    private Collection<StateTransmitEventConsumer> eventConsumers;

    /**
     * Sets the consumers before applying rules, so the namespace services built for those rules
     * receive them.
     */
    public void init(Collection<StateTransmitEventConsumer> eventConsumers, List<CircuitBreakerRule> rules) {
        this.eventConsumers = eventConsumers;
        updateCircuitBreakerRule(rules);
    }

    /**
     * A null list is ignored. Null or invalid rules in the list are skipped one by one without
     * stopping the rest.
     */
    public void updateCircuitBreakerRule(List<CircuitBreakerRule> rules) {
        if (rules == null) {
            return;
        }
        for (CircuitBreakerRule rule : rules) {
            updateCircuitBreakerRule(rule);
        }
    }

    /**
     * Returns false for a null or invalid rule, and true once the rule is stored and indexed.
     */
    public boolean updateCircuitBreakerRule(CircuitBreakerRule rule) {
        if (rule == null) {
            return false;
        }
        if (!rule.validate()) {
            logger.info("[TSF CIRCUIT BREAKER] CircuitBreakerRule validate failed. rule={}", rule.toString());
            return false;
        }
        String targetNamespaceId = rule.getTargetNamespaceId();
        String serviceName = rule.getTargetServiceName();
        if (!namespaceCircuitBreakerServiceMap.containsKey(targetNamespaceId)) {
            // putIfAbsent keeps whichever service another thread stored first, and the get below
            // reads that stored one. A race therefore never splits a namespace across two
            // services.
            namespaceCircuitBreakerServiceMap.putIfAbsent(targetNamespaceId, new NamespaceCircuitBreakerService(targetNamespaceId, eventConsumers));
        }
        namespaceCircuitBreakerServiceMap.get(targetNamespaceId).updateCircuitBreakerRule(rule);

        // Same pattern for the reverse index. A service's set only grows here and shrinks only in
        // the two-argument disableCircuitBreaker.
        if (!serviceNamespaceMap.containsKey(serviceName)) {
            serviceNamespaceMap.putIfAbsent(serviceName, ConcurrentHashMap.<String>newKeySet());
        }
        serviceNamespaceMap.get(serviceName).add(targetNamespaceId);
        logger.info("[TSF CIRCUIT BREAKER] CircuitBreakerRule {} update successful.", rule);
        return true;
    }

    /**
     * 获取请求许可
     *
     * @param targetNamespaceId
     * @param serviceName
     * @param method
     * @param api
     * @return
     */
    public boolean tryAcquirePermission(String targetNamespaceId, String serviceName, String method, String api) {
        // With no namespace, no rule can apply, so the call is allowed rather than blocked.
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return true;
        }
        ICircuitBreakerService service = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
        if (service == null) {
            logger.debug("[TSF CIRCUIT BREAKER DEBUG] CircuitBreaker targetNamespace {} is not exist.", targetNamespaceId);
            return true;
        }
        return service.tryAcquirePermission(serviceName, method, api);
    }

    /**
     * Outcomes for a namespace with no rules are dropped, since there is no breaker to count them.
     */
    public void handleSuccessfulServiceRequest(String targetNamespaceId, String serviceName, String method, String api, long responseTime, Server instance) {
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return;
        }
        ICircuitBreakerService service = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
        if (service != null) {
            service.handleSuccessfulServiceRequest(serviceName, method, api, responseTime, instance);
        }
    }

    public void handleFailedServiceRequest(String targetNamespaceId, String serviceName, String method, String api, Server instance, Throwable t) {
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return;
        }
        ICircuitBreakerService service = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
        if (service != null) {
            service.handleFailedServiceRequest(serviceName, method, api, instance, t);
        }
    }

    /**
     * Returns null when the service has no rule in any namespace, and an empty set when it has
     * rules but no instance is open, so callers must handle both. Open instances from several
     * namespaces are merged into one set.
     */
    public Set<Server> getAllNamespaceOpenInstances(String serviceName, List<Server> serverList) {
        if (StringUtils.isEmpty(serviceName) || !serviceNamespaceMap.containsKey(serviceName)) {
            return null;
        }
        Set<Server> openInstances = new HashSet<>();
        for (String targetNamespaceId : serviceNamespaceMap.get(serviceName)) {
            NamespaceCircuitBreakerService nsService = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
            // A namespace id with no namespace service (disabled by id) is skipped.
            if (nsService == null) {
                continue;
            }
            Set<Server> tmpSet = nsService.getOpenInstances(serviceName, serverList);
            if (tmpSet != null && !tmpSet.isEmpty()) {
                openInstances.addAll(tmpSet);
            }
        }
        return openInstances;
    }

    /**
     * UNREGISTERED is returned both for an empty namespace id and for a namespace without rules.
     */
    public CircuitBreakerState getState(String targetNamespaceId, String serviceName, String method, String api,
                                        Server instance) {
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return CircuitBreakerState.UNREGISTERED;
        }
        ICircuitBreakerService service = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
        if (service != null) {
            return service.getState(serviceName, method, api, instance);
        }
        return CircuitBreakerState.UNREGISTERED;
    }

    public TsfCircuitBreakerIsolationLevelEnum getServiceCircuitIsolationLevel(String targetNamespaceId, String serviceName) {
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return TsfCircuitBreakerIsolationLevelEnum.SERVICE;
        }
        NamespaceCircuitBreakerService service = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
        if (service != null) {
            return service.getServiceCircuitIsolationLevel(serviceName);
        }
        return TsfCircuitBreakerIsolationLevelEnum.SERVICE;
    }

    /**
     * Drops the whole namespace service but leaves its id in serviceNamespaceMap, which
     * getAllNamespaceOpenInstances tolerates.
     */
    public void disableCircuitBreaker(String targetNamespaceId) {
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return;
        }
        namespaceCircuitBreakerServiceMap.remove(targetNamespaceId);
    }

    /**
     * Removes the namespace from the service's reverse index before delegating, so open-instance
     * lookups stop visiting it. Returns false when the namespace has no service.
     */
    public boolean disableCircuitBreaker(String targetNamespaceId, String serviceName) {
        if (StringUtils.isEmpty(targetNamespaceId)) {
            return false;
        }
        NamespaceCircuitBreakerService service = namespaceCircuitBreakerServiceMap.get(targetNamespaceId);
        if (service != null) {
            Set<String> ns = serviceNamespaceMap.get(serviceName);
            if (ns != null) {
                ns.remove(targetNamespaceId);
            }
            return service.disableCircuitBreaker(serviceName);
        }
        return false;
    }

    /**
     * Clears both maps, but eventConsumers stays set, so rules added later still receive them.
     */
    public void disableAllCircuitBreaker() {
        namespaceCircuitBreakerServiceMap.clear();
        serviceNamespaceMap.clear();
    }
}
