/*
 * Tracks request outcomes per backend instance with a lazily built breaker for each Server, and
 * reports which instances are currently ejected. Success and failure calls look up or create the
 * instance's breaker and feed it the outcome. An InstanceStateConsumer bound to this service is
 * added to the consumers handed to every new breaker, and moveToOpen and removeOpenInstance then
 * add or drop a Server in openInstances by its host:port name. getOpenInstances first runs a
 * periodic sweep that discards breakers for servers missing from the caller's list, then returns a
 * snapshot. One lock guards breaker creation, openInstances and the sweep.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.event.InstanceStateConsumer;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;

/**
 * Isolates callers per backend instance with one breaker per Server. Breakers are named by
 * host:port, and hostPortServerMap maps that name back to the Server so moveToOpen and
 * removeOpenInstance can act on it.
 */
public class InstanceCircuitBreakerService implements ICircuitBreakerService{

    private static final Logger logger = LoggerFactory.getLogger(InstanceCircuitBreakerService.class);

    /**
     * Only the first strategy of the rule is used, both to build every instance breaker and to set
     * the ejection cap.
     */
    private CircuitBreakerStrategy strategy;

    private CircuitBreakerRule rule;

    /**
     * Read without the lock on the request path; entries are only added or removed while holding
     * lock.
     */
    private Map<Server, TsfCircuitBreaker> instanceMap = new ConcurrentHashMap<>();

    /**
     * Reverse lookup from a breaker's host:port name to its Server, kept in step with instanceMap
     * by creation and the sweep.
     */
    private Map<String, Server> hostPortServerMap = new ConcurrentHashMap<>();

    /**
     * A plain HashSet, so every read and write of it happens while holding lock.
     */
    private Set<Server> openInstances = new HashSet<>();

    /**
     * Fraction between 0 and 1 of known instances that may be open at once.
     */
    private float maxEjectionPercent;

    private Collection<StateTransmitEventConsumer> eventConsumers;

    private String serviceName;

    /**
     * Ten minutes in milliseconds between sweeps of stale instance breakers.
     */
    private static final long CHECK_INTERVAL = 10 * 60 * 1000L;

    /**
     * The first sweep is due ten minutes after construction plus up to 59,999 ms drawn from a
     * Random seeded with hashCode, so services built together do not all sweep at the same moment.
     */
    private AtomicLong nextCheckTimestamp =
            new AtomicLong(System.currentTimeMillis() + CHECK_INTERVAL + new Random(hashCode()).nextInt(60_000));

    private Lock lock = new ReentrantLock();

    /**
     * The rule must have at least one strategy, or get(0) throws. The consumers are copied into a
     * new list, with null treated as empty, so adding InstanceStateConsumer leaves the caller's
     * collection untouched.
     */
    protected InstanceCircuitBreakerService(CircuitBreakerRule rule,
                                            Collection<StateTransmitEventConsumer> eventConsumers, String serviceName){
        this.rule = rule;
        this.strategy = rule.getStrategyList().get(0);
        this.serviceName = serviceName;
        this.eventConsumers = eventConsumers == null ? new ArrayList<>() : new ArrayList<>(eventConsumers);

        // Converts the configured percentage to a fraction, e.g. 30 becomes 0.3.
        maxEjectionPercent = strategy.getMaxEjectionPercent() / 100f;
        this.eventConsumers.add(new InstanceStateConsumer(this));
    }

    /**
     * Always grants the call; this service never refuses requests itself and exposes ejection only
     * through getOpenInstances.
     */
    @Override
    public boolean tryAcquirePermission(String service, String method, String api) {
        return true;
    }

    /**
     * Feeds the response time in milliseconds to the instance's breaker, building the breaker on
     * first sight. A null instance is ignored, and a failed breaker construction is only logged.
     */
    @Override
    public void handleSuccessfulServiceRequest(String service, String method, String api, long responseTime, Server instance) {
        if(instance == null){
            return;
        }
        TsfCircuitBreaker circuitBreaker = checkInstanceExistAndReturn(instance);

        if(circuitBreaker != null){
            circuitBreaker.onSuccess(responseTime, TimeUnit.MILLISECONDS);
        }else{
            logger.error("[TSF CIRCUIT BREAKER] Instance {} miss in {} circuit breaker map.", instance,
                    CircuitBreakerUtil.append(serviceName, instance.getHostPort()));
        }
    }

    /**
     * Same flow as the success path, but passes the throwable to the breaker's onError.
     */
    @Override
    public void handleFailedServiceRequest(String service, String method, String api, Server instance, Throwable t) {
        if(instance == null){
            return;
        }
        TsfCircuitBreaker circuitBreaker = checkInstanceExistAndReturn(instance);

        if(circuitBreaker != null){
            circuitBreaker.onError(t);
        }else{
            logger.error("[TSF CIRCUIT BREAKER] Instance {} miss in {} circuit breaker map.", instance,
                    CircuitBreakerUtil.append(serviceName, instance.getHostPort()));
        }
    }

    /**
     * Double-checked creation: the lock-free get serves the common case, and the re-check under
     * lock stops two threads from building two breakers for one Server. Returns null when the
     * factory or consumer registration throws, and then nothing is stored.
     */
    private TsfCircuitBreaker checkInstanceExistAndReturn(Server instance){
        TsfCircuitBreaker circuitBreaker = instanceMap.get(instance);

        if(circuitBreaker==null){
            lock.lock();
            try {
                if(instanceMap.containsKey(instance)){
                    return instanceMap.get(instance);
                }
                // The breaker is named by host:port, the same string later passed back to
                // moveToOpen and removeOpenInstance.
                TsfCircuitBreaker tmp = CircuitBreakerFactory.newTsfCircuitBreaker(instance.getHostPort(), rule, strategy, true);
                CircuitBreakerUtil.registerConsumer(tmp, eventConsumers);
                hostPortServerMap.putIfAbsent(instance.getHostPort(), instance);
                instanceMap.putIfAbsent(instance, tmp);
                return tmp;
            }catch (Exception e){
                logger.error("[TSF CIRCUIT BREAKER ERROR] Instance " + instance + "'s circuit breaker construct filed.", e);
                return null;
            }finally {
                lock.unlock();
            }
        }else{
            return circuitBreaker;
        }
    }


    /**
     * Empty names and names the sweep has already removed do nothing. The cap counts the candidate
     * itself, so an instance may stay routable even though its breaker opened.
     */
    public void moveToOpen(String instanceHostPort){
        if(StringUtils.isEmpty(instanceHostPort)){
            return;
        }
        lock.lock();
        try{
            // An instance the sweep already removed is not opened.
            Server instance = hostPortServerMap.get(instanceHostPort);
            if(instance == null){
                return;
            }
            // Example: with 10 instances, 2 open and a cap of 0.3, (2+1)/10 = 0.3 is not above the
            // cap and the instance is opened; with 3 already open, 0.4 is above it and the call
            // returns.
            float ejectionPercent = (openInstances.size() + 1f) / instanceMap.size();
            if(ejectionPercent > maxEjectionPercent){
                logger.warn("[TSF CIRCUIT BREAKER] {} over maxEjectionPercent:{}, id = {}, current openInstance size: {}, current instance size: {}",
                        ejectionPercent, maxEjectionPercent, CircuitBreakerUtil.append(serviceName, instanceHostPort),
                        openInstances.size(), instanceMap.size());
                return;
            }
            logger.info("[TSF CIRCUIT BREAKER] Instance id = {} was unavailable, move to open instances. " +
                            "Current ejectionPercent:{}",
                    CircuitBreakerUtil.append(serviceName, instanceHostPort), ejectionPercent);
            openInstances.add(instance);
        }catch (Exception e){
            return;
        }finally {
            lock.unlock();
        }
    }

    /**
     * Puts the instance back into rotation by dropping it from openInstances; empty or unknown
     * names are ignored.
     */
    public void removeOpenInstance(String instanceHostPort){
        lock.lock();
        try {
            if (StringUtils.isNotEmpty(instanceHostPort) && hostPortServerMap.containsKey(instanceHostPort)) {
                logger.info("[TSF CIRCUIT BREAKER] Instance id = {} move to half-open instances.",
                        CircuitBreakerUtil.append(serviceName, instanceHostPort));
                openInstances.remove(hostPortServerMap.get(instanceHostPort));
            }
        }catch (Exception e){
            return;
        }finally {
            lock.unlock();
        }
    }

    @Override
    public Set<Server> getOpenInstances(String serviceName, List<Server> serverList) {
        checkUnavailableInstance(serviceName, serverList);
        // A read-only copy taken under the lock, so later opens and removals do not show through it.
        lock.lock();
        try {
            return Collections.unmodifiableSet(new HashSet<>(openInstances));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Skipped when serverList is null. Only the thread that wins compareAndSet sweeps, and the
     * deadline moves forward from the old deadline, not from now. Example: after 25 idle minutes
     * past deadline T, three calls in a row each sweep again until the deadline reaches T+30min.
     */
    private void checkUnavailableInstance(String serviceName, List<Server> serverList){
        if(serverList == null){
            return;
        }
        long next = nextCheckTimestamp.get();
        if(System.currentTimeMillis() > next &&
                nextCheckTimestamp.compareAndSet(next, next + CHECK_INTERVAL)){
            // Membership relies on Server equals and hashCode, the same keys instanceMap uses.
            Set<Server> currentInstances = new HashSet<>();
            for(Server server:serverList){
                currentInstances.add(server);
            }
            lock.lock();
            try{
                // Removing through the key-set iterator deletes from instanceMap. A server that
                // reappears gets a fresh breaker from checkInstanceExistAndReturn.
                Iterator<Server> it = instanceMap.keySet().iterator();
                while(it.hasNext()){
                    Server server = it.next();
                    if(!currentInstances.contains(server)){
                        it.remove();
                        hostPortServerMap.remove(server.getHostPort());
                        openInstances.remove(server);
                        logger.info("[TSF CIRCUIT BREAKER] Remove unavailable instance:{}'s circuit breaker.",
                                CircuitBreakerUtil.append(serviceName, server.getHostPort()));
                    }
                }
            }catch (Exception e){
                logger.error("[TSF CIRCUIT BREAKER ERROR] Remove unavailable instance:" + serviceName + "'s circuit breaker failed.", e);
            }finally {
                lock.unlock();
            }
        }
    }

    @Override
    public CircuitBreakerState getState(String serviceName, String method, String api, Server instance) {
        if(instance == null){
            return CircuitBreakerState.UNREGISTERED;
        }
        TsfCircuitBreaker circuitBreaker = instanceMap.get(instance);

        if(circuitBreaker != null){
            return circuitBreaker.getState();
        }else{
            return CircuitBreakerState.UNREGISTERED;
        }
    }
}
