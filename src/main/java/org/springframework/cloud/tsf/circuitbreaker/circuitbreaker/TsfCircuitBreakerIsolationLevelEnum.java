/*
 * Granularity a circuit breaker isolates at: whole service, single API, or instance.
 */
package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

/**
 * 微服务粒度，单实例粒度，单接口粒度
 */
public enum TsfCircuitBreakerIsolationLevelEnum {

    SERVICE,

    API,

    INSTANCE,

    ;

}
