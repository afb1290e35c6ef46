/*
 * Keeps per-thread state for the current downstream call: the chosen server instance and the
 * target namespace id, each in a static ThreadLocal, so a thread sees only its own values. The
 * interceptors clear the namespace before a request and read both values after it to report the
 * outcome. Values stay on a thread until overwritten or, for the namespace, removed.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument;

import com.netflix.loadbalancer.Server;
import com.tencent.tsf.discovery.ConsulServer;

import org.apache.commons.lang.StringUtils;
import org.springframework.cloud.tsf.circuitbreaker.config.TsfCircuitBreakerAutoConfiguration;
import org.springframework.tsf.core.gateway.GatewayModeHolder;

/**
 * @Desription circuit breaker instrument helper
 **/
public class CircuitBreakerInstrumentHelper {

    private static final ThreadLocal<Server> DOWNSTREAM_INSTANCE_THREADLOCAL = new ThreadLocal<Server>();
    private static final ThreadLocal<String> DOWNSTREAM_NAMESPACE_ID_THREADLOCAL = new ThreadLocal<String>();

    public static void putDownstreamInstance(Server instance) {
        DOWNSTREAM_INSTANCE_THREADLOCAL.set(instance);
    }

    public static Server getDownstreamInstance() {
        return DOWNSTREAM_INSTANCE_THREADLOCAL.get();
    }

    public static void putDownstreamNamespaceId(String namespaceId) {
        DOWNSTREAM_NAMESPACE_ID_THREADLOCAL.set(namespaceId);
    }

    public static String getDownstreamNamespaceId() {
        return DOWNSTREAM_NAMESPACE_ID_THREADLOCAL.get();
    }

    public static void removeDownstreamNamespaceId() {
        DOWNSTREAM_NAMESPACE_ID_THREADLOCAL.remove();
    }

    /**
     * Picks the namespace in priority order and stores it on this thread before returning it. A
     * non-blank gateway namespace wins first, then the TSF_NAMESPACE_ID metadata of a
     * ConsulServer, then the configured default.
     */
    public static String generateDownStreamNamespaceId(Server server){
        String namespaceId = GatewayModeHolder.getDownstreamNamespaceId();
        if(StringUtils.isNotBlank(namespaceId)){
            putDownstreamNamespaceId(namespaceId);
            return namespaceId;
        }
        if(server instanceof ConsulServer && ((ConsulServer) server).getMetadata().containsKey("TSF_NAMESPACE_ID")){
        	namespaceId = (String) ((ConsulServer)server).getMetadata().get("TSF_NAMESPACE_ID");
        }

        // isEmpty, unlike the isNotBlank check above, keeps a whitespace-only metadata value
        // instead of using the default.
        if(StringUtils.isEmpty(namespaceId)){
        	namespaceId = TsfCircuitBreakerAutoConfiguration.getNamespaceId();
        }
        putDownstreamNamespaceId(namespaceId);
        return namespaceId;
    }
}
