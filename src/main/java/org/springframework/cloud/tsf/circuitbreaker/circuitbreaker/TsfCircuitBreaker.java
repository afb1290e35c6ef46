package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;

/**
 * TSF 为各种熔断器框架（目前支持resilience4j）的熔断器定义一个统一的接口
 */
public interface TsfCircuitBreaker {

    /**
     *
     *
     * 两个作用： <br>
     *
     * 1. 监测是否请求过多，是否触发比例阈值熔断 <br>
     *
     * 2. 半开状态下，限制半开状态下的请求数量 <br>
     *
     * @return true or false
     */
    boolean tryAcquirePermission();

    /**
     * 调用成功，不统计 response time
     */
    void onSuccess();

    /**
     * 调用成功
     * @param duration response time
     * @param durationUnit time unit
     */
    void onSuccess(long duration, TimeUnit durationUnit);

    /**
     * 调用失败，不统计 response time
     *
     * @param t exception
     */
    void onError(Throwable t);

    /**
     * 调用失败
     *
     * @param duration response time
     * @param durationUnit time unit
     * @param t exception
     */
    void onError(long duration, TimeUnit durationUnit, Throwable t);

    /**
     * @return 返回Tsf体系中熔断状态
     */
    CircuitBreakerState getState();


    /**
     * 注册事件生产及消费行为
     *
     * @param consumers 事件消费者，e.g. write to log
     */
    void registerEventConsumer(Collection<StateTransmitEventConsumer> consumers);


}
