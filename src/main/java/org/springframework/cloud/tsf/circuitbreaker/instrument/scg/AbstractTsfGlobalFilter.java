/*
 * Gives Spring Cloud Gateway global filters a two-step shape: shouldFilter decides for each
 * exchange, and doFilter acts. Order comes from getOrder, which subclasses supply.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.scg;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Runs doFilter when shouldFilter is true; otherwise passes the exchange on down the chain.
 */
public abstract class AbstractTsfGlobalFilter implements GlobalFilter, Ordered {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        if (shouldFilter(exchange, chain)) {
            return doFilter(exchange, chain);
        }
        return chain.filter(exchange);
    }

    /**
     * Called for every request; returning false leaves the exchange untouched and continues the
     * chain.
     */
    public abstract boolean shouldFilter(ServerWebExchange exchange, GatewayFilterChain chain);

    /**
     * Must call chain.filter itself when the request should go on; the base class does not
     * continue the chain after doFilter.
     */
    public abstract Mono<Void> doFilter(ServerWebExchange exchange, GatewayFilterChain chain);
}
