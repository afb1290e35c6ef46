/*
 * Reports each routed, non-proxy Zuul request as a success or failure to the circuit breaker,
 * right after the route stage. It gathers the instance and namespace from
 * CircuitBreakerInstrumentHelper and the service, API and method from TsfContextCore. The
 * zuulResponse status decides the outcome: 400 and above fail, everything else succeeds with the
 * time since preRouteTime. The routing flag is always cleared at the end, which keeps
 * TsfGatewayCircuitBreakerErrorFilter from reporting the same request again.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.zuul;

import com.netflix.loadbalancer.Server;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.constant.TsfCircuitBreakerConstant;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.util.Assert;

/**
 * 微服务网关熔断，请求的结果进行状态上报
 *
 */
public class TsfGatewayCircuitBreakerPostRouteFilter extends ZuulFilter {

    private static final Logger logger = LoggerFactory.getLogger(TsfGatewayCircuitBreakerPostRouteFilter.class);

    @Override
    public String filterType() {
        return "route";
    }

    @Override
    public int filterOrder() {
        // As a route filter with order 11, this runs after route filters of lower order, which are
        // expected to put zuulResponse into the context.
        return 11;
    }

    @Override
    public boolean shouldFilter() {

        // Requests already stopped with sendZuulResponse false are also skipped, since they have
        // no upstream result.
        RequestContext ctx = RequestContext.getCurrentContext();
        //只拦截非proxy的请求
        return !ctx.getBoolean("tsf_gateway_external_api_proxy", Boolean.FALSE) && ctx
                .sendZuulResponse();
    }

    @Override
    public Object run() throws ZuulException {
        RequestContext context = RequestContext.getCurrentContext();

        Server instance = CircuitBreakerInstrumentHelper.getDownstreamInstance();
        String targetNamespaceId = CircuitBreakerInstrumentHelper.getDownstreamNamespaceId();
        String serviceName = TsfContextCore.getDownstreamServiceName();
        String api = TsfContextCore.getDownstreamApi();
        String method = TsfContextCore.getRequestHttpMethod();

        // preRouteTime must be set earlier in the request; it is unboxed outside the try, so a
        // missing value is not reported as a breaker failure.
        long startTime = (Long) context.get("preRouteTime");

        try {
            ClientHttpResponse resp = (ClientHttpResponse) context.get("zuulResponse");
            // A missing response throws IllegalArgumentException here, which the catch below
            // reports as a failure.
            Assert.notNull(resp, "call remote service response may not be null");

            HttpStatus status = resp.getStatusCode();
            // With preRouteTime 1000 and the clock at 1250, a 200 response reports success with
            // 250 ms, while a 500 reports MOCK_EXCEPTION.
            if (status.value() >= HttpStatus.BAD_REQUEST.value()) {
                CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName, method,
                        api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
            } else {
                long responseTime = System.currentTimeMillis() - startTime;
                CircuitBreakerService.getInstance()
                        .handleSuccessfulServiceRequest(targetNamespaceId, serviceName, method, api, responseTime,
                                instance);
            }
        } catch (Exception e) {
            logger.warn(
                    "[TSF CIRCUIT BREAKER ERROR] TsfGatewayCircuitBreakerAfterRouteFilter invoke error.", e);
            // The failure report is repeated as a fallback; if it also throws, the error is only
            // logged, so the route stage goes on.
            try {
                CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName, method,
                        api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
            } catch (Exception ex) {
                logger.warn("[TSF CIRCUIT BREAKER ERROR] handleFailedServiceRequest occur error.", ex);
            }
        } finally {
            // Clearing the flag in finally runs on every path, including a failed report.
            context.set("isInRoutingState", false);
        }

        return null;
    }

}
