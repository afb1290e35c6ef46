/*
 * Checks the circuit breaker when the Ribbon load balancer picks a downstream server, and removes
 * from its candidate list the instances the breaker reports as open. Both hooks read the
 * downstream service name from TsfContextCore, which the gateway filters fill in for each request.
 * After a server is chosen, its namespace is derived and a permission is requested for the
 * namespace, service, method and API; a refusal aborts the call with TsfCircuitBreakerException. A
 * granted server is recorded through CircuitBreakerInstrumentHelper, which the gateway filters
 * later read for status reporting.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.ribbon;

import com.netflix.loadbalancer.Server;
import com.tencent.tsf.discovery.ribbon.TsfZoneAwareLoadBalancer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.exception.TsfCircuitBreakerException;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;
import org.springframework.core.annotation.Order;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.util.CollectionUtils;

/**
 * 负载均衡熔断拦截（若为屏蔽状态，修改无效服务列表，otherwise，throw exception）
 *
 */
@Order(200)
public class TsfRibbonCircuitBreakerLoadbalancer extends TsfZoneAwareLoadBalancer {
    private static Logger logger = LoggerFactory.getLogger(TsfRibbonCircuitBreakerLoadbalancer.class);

    @Override
    protected void afterChooseServer(final Server server, final Object key) {

        // A null server skips both the permission check and the recording, so nothing is stored
        // for this call.
        if (server != null) {
            String serviceName = TsfContextCore.getDownstreamServiceName();
            String method = TsfContextCore.getRequestHttpMethod();
            String api = TsfContextCore.getDownstreamApi();
            String namespaceId = CircuitBreakerInstrumentHelper.generateDownStreamNamespaceId(server);

            // Permission is keyed by namespace, service, HTTP method and API together, so one API
            // can be refused while others on the same service still pass.
            if (!CircuitBreakerService.getInstance()
                    .tryAcquirePermission(namespaceId, serviceName, method, api)) {
                throw new TsfCircuitBreakerException(CircuitBreakerUtil.generateCircuitBreakerExceptionMsg(namespaceId,
                        serviceName, method, api));
            }

            // This runs only after permission is granted, so a refused server is never recorded as
            // the downstream instance.
            CircuitBreakerInstrumentHelper.putDownstreamInstance(server);
        }
    }

    @Override
    protected List<Server> filterAllServer(final List<Server> servers) {

        Set<Server> circuitBreakerOpenInstances = null;
        try {
            circuitBreakerOpenInstances = CircuitBreakerService.getInstance()
                    .getAllNamespaceOpenInstances(TsfContextCore.getDownstreamServiceName(), servers);

        } catch (Exception e) {
            // A failed lookup is only logged: the open set stays null, so the full list is
            // returned and routing goes on without breaker filtering.
            logger.warn("[TSF CIRCUIT BREAKER WARN] Service = " + TsfContextCore.getDownstreamServiceName(), e);
        }

        // A null or empty open set returns the input list unchanged. For servers [A, B, C] with
        // open {B}, the result is [A, C]. The contains test relies on Server equality.
        if (circuitBreakerOpenInstances != null && !circuitBreakerOpenInstances.isEmpty()) {

            List<Server> availableServers = new ArrayList<>();
            for (Server server : servers) {
                if (!circuitBreakerOpenInstances.contains(server)) {
                    availableServers.add(server);
                }

            }
            if (logger.isDebugEnabled()) {
                logger.debug("[TSF CIRCUIT BREAKER] Service=" + TsfContextCore.getDownstreamServiceName()
                        + ", All server:" + servers + ", Opened server:" + circuitBreakerOpenInstances);
            }

            // When every candidate is open, for example open {A, B, C}, an empty list is never
            // returned; the call fails here instead.
            if (CollectionUtils.isEmpty(availableServers)) {
                throw new TsfCircuitBreakerException("no service instance available due to tsfCircuitBreaker work");
            } else {
                return availableServers;
            }
        }
        return servers;
    }
}
