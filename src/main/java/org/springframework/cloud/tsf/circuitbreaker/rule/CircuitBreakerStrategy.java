/*
 * Settings of one breaker, given as whole numbers: rates in percent and durations in ms.
 * CircuitBreakerFactory passes them to resilience4j. CircuitBreakerRule.validate requires each to
 * be positive, and rates to be at most 100. maxEjectionPercent and apiList matter only at the
 * isolation level named in their comments.
 */
package org.springframework.cloud.tsf.circuitbreaker.rule;

import java.util.List;

/**
 * 熔断策略：比例阈值均为百分比，时长均为毫秒
 */
public class CircuitBreakerStrategy {

    /**
     * The breaker opens when failed calls reach this share of the window; for example, 2 failures
     * out of 4 is 50%, which meets 50.
     */
    private int failureRateThreshold;

    /**
     * The breaker opens when slow calls reach this share; 100 means every call in the window must
     * be slow.
     */
    private int slowCallRateThreshold;

    /**
     * A call that takes longer than this many ms counts as slow.
     */
    private int slowCallDurationThreshold;

    /**
     * How long, in ms, an open breaker waits before it half-opens.
     */
    private int waitDurationInOpenState;

    /**
     * Number of the latest calls whose outcomes the rates are computed from.
     */
    private int slidingWindowSize;

    /**
     * No rate is evaluated until this many calls are recorded; with 2, a single failure cannot
     * open the breaker.
     */
    private int minimumNumberOfCalls;

    /**
     * INSTANCE level only: the largest share of instances that may be left out at once.
     */
    private int maxEjectionPercent;

    /**
     * API level only: the APIs this strategy covers.
     */
    private List<CircuitBreakerApi> apiList;

    public int getFailureRateThreshold() {
        return failureRateThreshold;
    }

    public void setFailureRateThreshold(int failureRateThreshold) {
        this.failureRateThreshold = failureRateThreshold;
    }

    public int getSlowCallRateThreshold() {
        return slowCallRateThreshold;
    }

    public void setSlowCallRateThreshold(int slowCallRateThreshold) {
        this.slowCallRateThreshold = slowCallRateThreshold;
    }

    public int getSlowCallDurationThreshold() {
        return slowCallDurationThreshold;
    }

    public void setSlowCallDurationThreshold(int slowCallDurationThreshold) {
        this.slowCallDurationThreshold = slowCallDurationThreshold;
    }

    public int getWaitDurationInOpenState() {
        return waitDurationInOpenState;
    }

    public void setWaitDurationInOpenState(int waitDurationInOpenState) {
        this.waitDurationInOpenState = waitDurationInOpenState;
    }

    public int getSlidingWindowSize() {
        return slidingWindowSize;
    }

    public void setSlidingWindowSize(int slidingWindowSize) {
        this.slidingWindowSize = slidingWindowSize;
    }

    public int getMinimumNumberOfCalls() {
        return minimumNumberOfCalls;
    }

    public void setMinimumNumberOfCalls(int minimumNumberOfCalls) {
        this.minimumNumberOfCalls = minimumNumberOfCalls;
    }

    public int getMaxEjectionPercent() {
        return maxEjectionPercent;
    }

    public void setMaxEjectionPercent(int maxEjectionPercent) {
        this.maxEjectionPercent = maxEjectionPercent;
    }

    public List<CircuitBreakerApi> getApiList() {
        return apiList;
    }

    public void setApiList(List<CircuitBreakerApi> apiList) {
        this.apiList = apiList;
    }

    @Override
    public String toString() {
        return "CircuitBreakerStrategy{" +
                "failureRateThreshold=" + failureRateThreshold +
                ", slowCallRateThreshold=" + slowCallRateThreshold +
                ", slowCallDurationThreshold=" + slowCallDurationThreshold +
                ", waitDurationInOpenState=" + waitDurationInOpenState +
                ", slidingWindowSize=" + slidingWindowSize +
                ", minimumNumberOfCalls=" + minimumNumberOfCalls +
                ", maxEjectionPercent=" + maxEjectionPercent +
                ", apiList=" + apiList +
                '}';
    }
}
