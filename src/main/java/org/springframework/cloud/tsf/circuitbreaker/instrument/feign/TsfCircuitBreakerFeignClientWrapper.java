/*
 * Wraps a Feign Client so that each call's outcome is reported to the circuit breaker service.
 * Cross-namespace requests are passed straight through without recording. For all other requests,
 * the URL's host, path and method go into the shared TSF context before the call. The instance and
 * namespace stored on this thread during the call are read after it. A status of 400 or above is
 * reported as a failure with the response reason as the message; any other status is reported as a
 * success with its elapsed time.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.feign;

import com.netflix.loadbalancer.Server;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.http.HttpStatus;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.instrument.feign.TsfFeignClient;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;

public class TsfCircuitBreakerFeignClientWrapper extends TsfFeignClient {

    private static final Logger logger = LoggerFactory.getLogger(TsfCircuitBreakerFeignClientWrapper.class);

    public TsfCircuitBreakerFeignClientWrapper(Client client) {
        super(client);
        logger.info("[TSF CIRCUIT BREAKER INTERCEPTOR] TsfCircuitBreakerFeignClientWrapper wrapped client:{}. ", client);
    }

    /**
     * @param request  request
     * @param options request options
     * @return Feign response
     */
    public Response execute(Request request, Request.Options options) throws IOException {
        // Drops any namespace left on this thread by an earlier call, so the catch block below
        // cannot report against a stale one.
        CircuitBreakerInstrumentHelper.removeDownstreamNamespaceId();
        if(TsfUnitCoreUtil.isTransToOtherNamespace()){
            if(logger.isDebugEnabled()) {
                logger.debug("Tsf CircuitBreaker Feign Client Wrapper request isTransToOtherNamespace, no need to perform this wrapper");
            }
            return client.execute(request, options);
        }
        // Unlike the async interceptor, the clock starts before the call, so the response time
        // includes connection and transfer time.
        final long startTime = System.currentTimeMillis();
        // URI.create throws IllegalArgumentException on a malformed URL; this runs outside the
        // try, so such a request is never recorded.
        final URI uri = URI.create(request.url());
        final String serviceName = uri.getHost();
        final String method = request.method();
        final String api = uri.getPath();
        TsfContextCore.putDownstreamServiceName(serviceName);
        TsfContextCore.putDownstreamApi(api);
        TsfContextCore.putRequestHttpMethod(method);
        try {
            Response response = client.execute(request, options);
            // Both values are read only after execute, because they are stored on this thread
            // while the call runs.
            Server instance = CircuitBreakerInstrumentHelper.getDownstreamInstance();
            String targetNamespaceId = CircuitBreakerInstrumentHelper.getDownstreamNamespaceId();
            if (response.status() >= HttpStatus.BAD_REQUEST.value()) {
                CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName, method, api, instance, new RuntimeException(response.reason()));
            } else {
                long responseTime = System.currentTimeMillis() - startTime;
                CircuitBreakerService.getInstance().handleSuccessfulServiceRequest(targetNamespaceId, serviceName, method, api, responseTime, instance);
            }
            return response;
        }catch (Exception e){
            // A thrown exception is recorded only when a namespace was stored during this call,
            // and it is always rethrown to the caller.
            if(StringUtils.isNotBlank(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId())){
                CircuitBreakerService.getInstance().handleFailedServiceRequest(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId(), serviceName, method, api, CircuitBreakerInstrumentHelper.getDownstreamInstance(), e);
            }
            throw e;
        }
    }
}
