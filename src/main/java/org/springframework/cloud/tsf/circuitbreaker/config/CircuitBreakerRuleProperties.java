/*
 * Binds locally configured default circuit breaker rules from tsf.circuit-breaker.rules into a
 * list.
 */
package org.springframework.cloud.tsf.circuitbreaker.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.stereotype.Component;

/**
 * 这里的配置为本地默认熔断配置
 */
@Component
@ConfigurationProperties("tsf.circuit-breaker")
public class CircuitBreakerRuleProperties {

    /**
     * 本地默认熔断规则
     */
    private List<CircuitBreakerRule> rules;

    /**
     * Null when no rules are configured, since the field has no initial value.
     */
    public List<CircuitBreakerRule> getRules() {
        return rules;
    }

    public void setRules(List<CircuitBreakerRule> rules) {
        this.rules = rules;
    }

}
