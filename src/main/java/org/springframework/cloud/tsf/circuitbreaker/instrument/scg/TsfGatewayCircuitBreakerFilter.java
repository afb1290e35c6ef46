/*
 * Reports the outcome of each gateway request that is not an external API proxy to the circuit
 * breaker service. It first copies the API, the service name and the HTTP method into
 * TsfContextCore for code later in the request. The response is then wrapped so that, when the
 * body is written, the status code decides between a failed report and a successful one with the
 * elapsed time. Errors raised by the rest of the chain are reported when they are
 * ResponseStatusException or TsfCircuitBreakerException, and are always passed on unchanged.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.scg;

import com.netflix.loadbalancer.Server;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.tsf.circuitbreaker.constant.TsfCircuitBreakerConstant;
import org.springframework.cloud.tsf.circuitbreaker.exception.TsfCircuitBreakerException;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 微服务网关熔断拦截， 对请求的结果进行状态上报
 *
 */
public class TsfGatewayCircuitBreakerFilter extends AbstractTsfGlobalFilter {

    private static final Logger logger = LoggerFactory.getLogger(TsfGatewayCircuitBreakerFilter.class);

    @Override
    public int getOrder() {
        // At -2 this filter runs before TsfGatewayCircuitBreakerStatusRecordFilter (10101), so it
        // wraps the response before that filter stores the instance and namespace attributes.
        return -2;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // The attribute defaults to false, so requests without it are filtered.
        return !exchange.getAttributeOrDefault("tsf_gateway_external_api_proxy", false);
    }

    @Override
    public Mono<Void> doFilter(final ServerWebExchange exchange, GatewayFilterChain chain) {
        String api = exchange.getRequiredAttribute("tsf_gateway_request_api");
        String serviceName = exchange.getRequiredAttribute("TsfContextApiServiceName");
        String method = exchange.getRequest().getMethodValue();

        // These values feed TsfContextCore getters used elsewhere, such as in the Ribbon load
        // balancer's afterChooseServer.
        TsfContextCore.putDownstreamServiceName(serviceName);
        TsfContextCore.putDownstreamApi(api);
        TsfContextCore.putRequestHttpMethod(method);

        ServerHttpResponse originalResponse = exchange.getResponse();
        // The start time is taken before the chain runs, so the reported response time covers
        // routing and the downstream call.
        long startTime = System.currentTimeMillis();
        ServerHttpResponseDecorator decoratedResponse = new ServerHttpResponseDecorator(originalResponse) {

            @Override
            public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {

                // The instance and namespace are read here at write time, not up front, because
                // the status record filter sets them only later in the chain.
                Server instance = exchange.getAttribute("tsfGatewayServiceInstance");
                String targetNamespaceId = exchange
                        .getAttribute("tsfGatewayTargetNamespaceId");

                logger.debug("CircuitBreaker handle start, targetNamespaceId is {}, serviceName is {}",
                        targetNamespaceId, serviceName);

                try {
                    HttpStatus status = getStatusCode();
                    // Any status of 400 or above counts as a failure: 404 or 503 report
                    // MOCK_EXCEPTION, while 200 or 302 report success with the elapsed
                    // milliseconds.
                    if (status.value() >= HttpStatus.BAD_REQUEST.value()) {
                        CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName,
                                method, api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
                    } else {
                        long responseTime = System.currentTimeMillis() - startTime;
                        CircuitBreakerService.getInstance().handleSuccessfulServiceRequest(targetNamespaceId,
                                serviceName, method, api, responseTime, instance);
                    }
                } catch (Exception e) {
                    // Any exception during the check, for example when no status is set yet, is
                    // reported as a failure as well. A failure of that fallback report is only
                    // logged.
                    logger.warn(
                            "[TSF CIRCUIT BREAKER ERROR] TsfGatewayCircuitBreakerAfterRouteFilter invoke error.", e);
                    try {
                        CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName,
                                method, api, instance, TsfCircuitBreakerConstant.MOCK_EXCEPTION);
                    } catch (Exception ex) {
                        logger.warn("[TSF CIRCUIT BREAKER ERROR] handleFailedServiceRequest occur error.", ex);
                    }
                }
                // The body is written after the report whatever it decided, so reporting never
                // changes the response sent to the client.
                return super.writeWith(body);
            }

        };
        // onErrorMap sees only error signals from the chain; successful responses are reported by
        // the decorator instead.
        return chain.filter(exchange.mutate().response(decoratedResponse).build()).onErrorMap((t) -> {
            try {
                try {

                    Server instance = exchange.getAttribute("tsfGatewayServiceInstance");
                    String targetNamespaceId = exchange
                            .getAttribute("tsfGatewayTargetNamespaceId");

                    // Other exception types are not reported here, and reporting problems are only
                    // logged.
                    if (t instanceof ResponseStatusException || t instanceof TsfCircuitBreakerException) {
                        logger.debug("Report ResponseStatusException to CircuitBreakerService");
                        CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName,
                                method, api, instance, t);
                    }
                } catch (Exception e) {
                    logger.warn(
                            "[TSF CIRCUIT BREAKER ERROR] handleFailedServiceRequest occur error.", e);
                }
            } finally {
                // Returning t from finally makes the mapping an identity: the original error
                // always goes downstream.
                return t;
            }
        });
    }

}
