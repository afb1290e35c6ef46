/*
 * Reports a failed request to the circuit breaker when Zuul's error stage sees an exception raised
 * while the request was still routing. It reads the service, API and method from TsfContextCore,
 * and the namespace and instance from CircuitBreakerInstrumentHelper. When the exception wraps a
 * ZuulRuntimeException around a ZuulException, the ZuulException's own cause is reported in place
 * of the outer throwable. Nothing is reported when no downstream namespace was recorded.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.zuul;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.zuul.util.ZuulRuntimeException;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.tsf.core.TsfContextCore;

/**
 * 微服务网关熔断，error拦截， 对请求整个过程的结果进行上报
 *
 */
public class TsfGatewayCircuitBreakerErrorFilter extends ZuulFilter {

    private static final Logger logger = LoggerFactory.getLogger(TsfGatewayCircuitBreakerErrorFilter.class);

    @Override
    public String filterType() {
        return "error";
    }

    @Override
    public int filterOrder() {
        return -2;
    }

    @Override
    public boolean shouldFilter() {
        // TsfGatewayCircuitBreakerPostRouteFilter clears isInRoutingState in its finally block, so
        // errors raised after it has run are not reported twice.
        RequestContext ctx = RequestContext.getCurrentContext();
        // 只拦截路由阶段抛出异常的请求
        return ctx.getThrowable() != null && ctx.getBoolean("isInRoutingState", false) && ctx.sendZuulResponse();
    }

    @Override
    public Object run() throws ZuulException {

        RequestContext ctx = RequestContext.getCurrentContext();

        Throwable throwable = ctx.getThrowable();

        String serviceName = TsfContextCore.getDownstreamServiceName();
        String api = TsfContextCore.getDownstreamApi();
        String method = TsfContextCore.getRequestHttpMethod();
        Throwable reportThrowable = throwable;

        // A blank namespace means no downstream instance was recorded, so there is nothing to
        // report against.
        if (StringUtils.isNotBlank(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId())) {

            // For throwable → ZuulRuntimeException → ZuulException → SocketTimeoutException, the
            // socket timeout is reported. If any link is missing, the outer throwable is reported.
            if (throwable.getCause() instanceof ZuulRuntimeException) {
                if ((null != throwable.getCause().getCause()) && (throwable.getCause()
                        .getCause() instanceof ZuulException)) {
                    ZuulException zuulException = (ZuulException) throwable.getCause().getCause();
                    if (zuulException.getCause() != null) {
                        reportThrowable = zuulException.getCause();
                    }
                }
            } else {
                reportThrowable = throwable;
            }

            CircuitBreakerService.getInstance()
                    .handleFailedServiceRequest(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId(), serviceName,
                            method, api, CircuitBreakerInstrumentHelper.getDownstreamInstance(), reportThrowable);
        }
        // The return value is unused by Zuul; the error stays in the context for later error
        // filters.
        return null;
    }
}
