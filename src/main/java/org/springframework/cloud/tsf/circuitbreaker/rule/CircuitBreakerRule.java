/*
 * One rule, read from local properties or from Consul values written as JSON or YAML. It names the
 * target service, how finely calls are isolated, and the strategies that configure its breakers.
 * validate decides whether a rule is used at all: any rule that fails it is skipped. The service
 * classes then assume the checked fields are present.
 */
package org.springframework.cloud.tsf.circuitbreaker.rule;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;

/**
 * 熔断规则：目标命名空间下目标服务的熔断粒度及熔断策略
 */
public class CircuitBreakerRule {

    private String targetNamespaceId;

    private String targetServiceName;

    private String microserviceId;

    /**
     * SERVICE, INSTANCE or API; it decides which extra strategy fields validate requires.
     */
    private TsfCircuitBreakerIsolationLevelEnum isolationLevel;

    /**
     * Every entry is checked; a single bad strategy rejects the whole rule.
     */
    private List<CircuitBreakerStrategy> strategyList;

    /**
     * Compared by the Consul loader to tell a changed rule from an unchanged one.
     */
    private String updateTime;

    /**
     * True only when the services can run the rule: target set, an isolation level, and a
     * non-empty strategy list whose thresholds are all in range.
     */
    public boolean validate() {
        // Blank means null, empty or whitespace only; microserviceId and updateTime are not
        // checked.
        if (StringUtils.isBlank(targetNamespaceId) || StringUtils.isBlank(targetServiceName)
                || isolationLevel == null || strategyList == null || strategyList.isEmpty()) {
            return false;
        }
        for (CircuitBreakerStrategy strategy : strategyList) {
            // A null entry rejects the rule rather than being skipped.
            if (strategy == null || !validate(strategy)) {
                return false;
            }
        }
        return true;
    }

    private boolean validate(CircuitBreakerStrategy strategy) {
        // Unset int fields default to 0, which fails these checks, so a strategy missing any of
        // them is rejected. For example, failureRateThreshold 0 or 101 fails, and 100 passes.
        if (!inPercentRange(strategy.getFailureRateThreshold()) || !inPercentRange(strategy.getSlowCallRateThreshold())
                || strategy.getSlowCallDurationThreshold() <= 0 || strategy.getWaitDurationInOpenState() <= 0
                || strategy.getSlidingWindowSize() <= 0 || strategy.getMinimumNumberOfCalls() <= 0) {
            return false;
        }
        // Only INSTANCE level needs maxEjectionPercent; SERVICE and API levels never read it.
        if (isolationLevel == TsfCircuitBreakerIsolationLevelEnum.INSTANCE) {
            return inPercentRange(strategy.getMaxEjectionPercent());
        }
        if (isolationLevel == TsfCircuitBreakerIsolationLevelEnum.API) {
            // An API-level strategy with no APIs would build no breakers. The test's "invalid"
            // rule is rejected here, which is why its service stays UNREGISTERED.
            if (strategy.getApiList() == null || strategy.getApiList().isEmpty()) {
                return false;
            }
            for (CircuitBreakerApi api : strategy.getApiList()) {
                if (api == null || StringUtils.isBlank(api.getMethod()) || StringUtils.isBlank(api.getPath())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 0 is excluded and 100 is included.
     */
    private boolean inPercentRange(int percent) {
        return percent > 0 && percent <= 100;
    }

    public String getTargetNamespaceId() {
        return targetNamespaceId;
    }

    public void setTargetNamespaceId(String targetNamespaceId) {
        this.targetNamespaceId = targetNamespaceId;
    }

    public String getTargetServiceName() {
        return targetServiceName;
    }

    public void setTargetServiceName(String targetServiceName) {
        this.targetServiceName = targetServiceName;
    }

    public String getMicroserviceId() {
        return microserviceId;
    }

    public void setMicroserviceId(String microserviceId) {
        this.microserviceId = microserviceId;
    }

    public TsfCircuitBreakerIsolationLevelEnum getIsolationLevel() {
        return isolationLevel;
    }

    public void setIsolationLevel(TsfCircuitBreakerIsolationLevelEnum isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    public List<CircuitBreakerStrategy> getStrategyList() {
        return strategyList;
    }

    public void setStrategyList(List<CircuitBreakerStrategy> strategyList) {
        this.strategyList = strategyList;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        return "CircuitBreakerRule{" +
                "targetNamespaceId='" + targetNamespaceId + '\'' +
                ", targetServiceName='" + targetServiceName + '\'' +
                ", microserviceId='" + microserviceId + '\'' +
                ", isolationLevel=" + isolationLevel +
                ", strategyList=" + strategyList +
                ", updateTime='" + updateTime + '\'' +
                '}';
    }
}
