package standin;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Stand-in for a Spring Cloud Gateway host's own pre-routing filter: puts the routed service id
 * and the request path on the exchange, where the circuit breaker's gateway filter reads them. A
 * route whose URI scheme is not lb is marked as an external API proxy route, which the circuit
 * breaker leaves alone.
 * Register it as a bean in a gateway.
 */
public class HostGatewayFilter implements GlobalFilter, Ordered {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        Route route = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
        exchange.getAttributes().put("TsfContextApiServiceName", route.getUri().getHost());
        exchange.getAttributes().put("tsf_gateway_request_api", exchange.getRequest().getPath().value());
        exchange.getAttributes().put("tsf_gateway_external_api_proxy", !"lb".equals(route.getUri().getScheme()));
        return chain.filter(exchange);
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
