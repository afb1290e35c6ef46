/*
 * Reports each synchronous RestTemplate call to the circuit breaker service. The interceptor first
 * clears any namespace left on the thread and skips recording for cross-namespace requests. It
 * then puts the host, path and method into the shared TSF context, times the call, and reads the
 * instance and namespace stored on this thread during it. The response is always returned to the
 * caller, whatever its status, while thrown exceptions are recorded and then rethrown.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.rest;

import com.netflix.loadbalancer.Server;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.constant.TsfCircuitBreakerConstant;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.core.Ordered;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;

/**
 * @Desription RestTemplate circuit breaker interceptor
 **/
public class TsfCircuitBreakerRestTemplateInterceptor implements ClientHttpRequestInterceptor, Ordered {

    private static final Logger logger = LoggerFactory.getLogger(TsfCircuitBreakerRestTemplateInterceptor.class);

    public TsfCircuitBreakerRestTemplateInterceptor(){
        logger.info("[TSF CIRCUIT BREAKER INTERCEPTOR] TsfCircuitBreakerRestTemplateInterceptor registered.");
    }

    @Override
    public int getOrder() {
        // Spring sorts Ordered beans in ascending order, so 30 places this interceptor after any
        // interceptor with a lower order value.
        return 30;
    }

    /**
     * @param request   The request.
     * @param body      The request body.
     * @param execution The request execution.
     * @return The response.
     * @throws IOException If any I/O error occur.
     */
    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // Clears any namespace left on this thread, so the catch block below only sees a namespace
        // stored during this call.
        CircuitBreakerInstrumentHelper.removeDownstreamNamespaceId();
        if(TsfUnitCoreUtil.isTransToOtherNamespace()){
            if(logger.isDebugEnabled()) {
                logger.debug("Tsf CircuitBreaker RestTemplate request isTransToOtherNamespace, no need to perform this interceptor");
            }
            return execution.execute(request, body);
        }
        ClientHttpResponse response = null;
        final URI uri = request.getURI();
        final String serviceName = uri.getHost();
        final String method = request.getMethod().name();
        final String api = uri.getPath();
        TsfContextCore.putDownstreamServiceName(serviceName);
        TsfContextCore.putDownstreamApi(api);
        TsfContextCore.putRequestHttpMethod(method);
        // The clock starts before execute, so responseTime covers the whole exchange; for example,
        // a start at 1000 and an end at 1250 gives 250 ms.
        final long startTime = System.currentTimeMillis();
        try {
            response = execution.execute(request, body);
            HttpStatus status = null;
            // Both values are read after execute, because they are stored on this thread during
            // the call.
            final Server instance = CircuitBreakerInstrumentHelper.getDownstreamInstance();
            final String targetNamespaceId = CircuitBreakerInstrumentHelper.getDownstreamNamespaceId();
            // This inner try only guards the recording step: an error while reading the status is
            // logged and counted as a failure, and the response is still returned.
            try {
                status = response.getStatusCode();
                // Any status of 400 or above is a failure, so 500 is recorded as a failure while
                // 204 is recorded as a success.
                if (status.value() >= HttpStatus.BAD_REQUEST.value()) {
                    CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName, method, api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
                } else {
                    long responseTime = System.currentTimeMillis() - startTime;
                    CircuitBreakerService.getInstance().handleSuccessfulServiceRequest(targetNamespaceId, serviceName, method, api, responseTime, instance);
                }
            }catch (Exception e){
                logger.error("[TSF CIRCUIT BREAKER ERROR] TsfCircuitBreakerRestTemplateInterceptor invoke error.", e);
                CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName, method, api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
            }
            return response;
        } catch (Exception e) {
            // A failure is recorded only when a namespace was stored during this call; the
            // exception is rethrown either way.
            if(StringUtils.isNotBlank(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId())) {
                CircuitBreakerService.getInstance().handleFailedServiceRequest(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId(), serviceName, method, api, CircuitBreakerInstrumentHelper.getDownstreamInstance(), e);
            }
            throw e;
        }
    }
}
