package org.springframework.cloud.tsf.circuitbreaker.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.cloud.tsf.circuitbreaker.config.TsfCircuitBreakerAutoConfiguration;
import org.springframework.tsf.core.config.TsfScheduleConfiguration;

/**
 * 启用 TSF 熔断器的多种特性，包括
 *
 * 1. 界面化下发熔断策略
 * 2. 熔断事件收集
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@ImportAutoConfiguration({TsfCircuitBreakerAutoConfiguration.class, TsfScheduleConfiguration.class})
public @interface EnableTsfCircuitBreaker {

}
