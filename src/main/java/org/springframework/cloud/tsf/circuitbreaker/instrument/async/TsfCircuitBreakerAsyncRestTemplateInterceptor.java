/*
 * Records the outcome of each async RestTemplate call with the circuit breaker service once its
 * future completes. The interceptor first clears any namespace left on the thread and skips all
 * recording for cross-namespace requests. It then puts the target host, path and method into the
 * shared TSF context and starts the call. Afterwards it reads the instance and namespace that were
 * stored on this thread during the call. A callback reports HTTP errors, failed futures and errors
 * raised while reading the status as failures, and reports anything else as a success with its
 * elapsed time.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.async;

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
import org.springframework.http.client.AsyncClientHttpRequestExecution;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * @Desription async RestTemplate circuit breaker interceptor
 **/
public class TsfCircuitBreakerAsyncRestTemplateInterceptor implements AsyncClientHttpRequestInterceptor, Ordered {

    private static final Logger logger = LoggerFactory.getLogger(TsfCircuitBreakerAsyncRestTemplateInterceptor.class);

    public TsfCircuitBreakerAsyncRestTemplateInterceptor(){
        logger.info("[TSF CIRCUIT BREAKER INTERCEPTOR] TsfCircuitBreakerAsyncRestTemplateInterceptor registered.");
    }

    @Override
    public int getOrder() {
        // Spring sorts Ordered beans in ascending order, so 30 places this interceptor after any
        // interceptor with a lower order value.
        return 30;
    }

    @Override
    public ListenableFuture<ClientHttpResponse> intercept(HttpRequest request, byte[] body, AsyncClientHttpRequestExecution execution) throws IOException {
        ListenableFuture<ClientHttpResponse> response = null;
        // Clears any value left from an earlier call on this thread, so the catch block only sees
        // a namespace set during this call.
        CircuitBreakerInstrumentHelper.removeDownstreamNamespaceId();
        if(TsfUnitCoreUtil.isTransToOtherNamespace()){
            if(logger.isDebugEnabled()) {
                logger.debug("Tsf CircuitBreaker Async RestTemplate request isTransToOtherNamespace, no need to perform this interceptor");
            }
            return execution.executeAsync(request, body);
        }
        final URI uri = request.getURI();
        final String serviceName = uri.getHost();
        final String method = request.getMethod().name();
        final String api = uri.getPath();
        TsfContextCore.putDownstreamServiceName(serviceName);
        TsfContextCore.putDownstreamApi(api);
        TsfContextCore.putRequestHttpMethod(method);
        try {
            response = execution.executeAsync(request, body);
            // The clock starts only after executeAsync returns, so the measured time covers the
            // wait from there until the callback runs.
            final long requestStartTime = System.currentTimeMillis();
            final Server instance = CircuitBreakerInstrumentHelper.getDownstreamInstance();
            // Both values are copied into finals here because the callback may run on another
            // thread, where these ThreadLocals would hold different values.
            final String targetNamespaceId = CircuitBreakerInstrumentHelper.getDownstreamNamespaceId();
            response.addCallback(new ListenableFutureCallback<ClientHttpResponse>() {
                @Override
                public void onFailure(Throwable ex) {
                    // The failure is reported with the shared MOCK_EXCEPTION constant, not with
                    // ex.
                    CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName, method, api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
                }

                @Override
                public void onSuccess(ClientHttpResponse result) {
                    try {
                        // Any status of 400 or above counts as a failure, so 404 and 503 are
                        // failures while 200 and 302 are successes.
                        if (result.getStatusCode().value() >= HttpStatus.BAD_REQUEST.value()) {
                            CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName, method, api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
                        } else {
                            long responseTime = System.currentTimeMillis() - requestStartTime;
                            CircuitBreakerService.getInstance().handleSuccessfulServiceRequest(targetNamespaceId, serviceName, method, api, responseTime, instance);
                        }
                    }catch (Exception e){
                        // Errors thrown while reading the status are also counted as failures.
                        CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName, method, api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
                    }
                }
            });
            return response;
        }catch (Exception e){
            // A synchronous failure is recorded only when a namespace was stored during this call;
            // otherwise the exception is rethrown with nothing recorded.
            if(StringUtils.isNotBlank(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId())){
                CircuitBreakerService.getInstance().handleFailedServiceRequest(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId(), serviceName, method, api, CircuitBreakerInstrumentHelper.getDownstreamInstance(), e);
            }
            throw e;
        }
    }
}
