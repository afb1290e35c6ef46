/*
 * Copies the downstream server and its namespace ID, taken from CircuitBreakerInstrumentHelper,
 * into exchange attributes before the request goes further down the gateway chain.
 * TsfGatewayCircuitBreakerFilter reads them when the response is written. A missing instance or an
 * empty namespace ID fails the request with TsfCircuitBreakerException.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.scg;

import com.netflix.loadbalancer.Server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.tsf.circuitbreaker.exception.TsfCircuitBreakerException;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 微服务网关熔断拦截， 记录下游实例和命名空间，供状态上报使用
 *
 */
public class TsfGatewayCircuitBreakerStatusRecordFilter extends AbstractTsfGlobalFilter {

    private static final Logger logger = LoggerFactory.getLogger(TsfGatewayCircuitBreakerStatusRecordFilter.class);

    @Override
    public int getOrder() {
        // Order 10101 places this filter after TsfGatewayCircuitBreakerFilter (-2).
        return 10101;
    }

    @Override
    public boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain) {
        return !exchange.getAttributeOrDefault("tsf_gateway_external_api_proxy", false);
    }

    @Override
    public Mono<Void> doFilter(final ServerWebExchange exchange, GatewayFilterChain chain) {

        //初始化context
        Server instance = CircuitBreakerInstrumentHelper.getDownstreamInstance();
        // The helper must already hold an instance for this request; if it does not, the filter
        // throws before calling the chain.
        if (instance == null) {
            throw new TsfCircuitBreakerException(
                    "[TSF CIRCUIT BREAKER ERROR] Server instance is null");
        }

        String targetNamespaceId = CircuitBreakerInstrumentHelper.getDownstreamNamespaceId();
        if (StringUtils.isEmpty(targetNamespaceId)) {
            throw new TsfCircuitBreakerException(
                    "[TSF CIRCUIT BREAKER ERROR] TargetNamespaceId is null");
        }
        // These attribute keys must match the ones TsfGatewayCircuitBreakerFilter reads at write
        // time, or its reports carry null values.
        exchange.getAttributes().put("tsfGatewayServiceInstance", instance);
        exchange.getAttributes().put("tsfGatewayTargetNamespaceId", targetNamespaceId);
        return chain.filter(exchange);
    }
}
