package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.List;
import java.util.Set;

import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;

/**
 * CircuitBreakerService picks an implementation by target namespace and forwards each call here,
 * so no method takes a namespace. serviceName, method and api select the breaker within that
 * namespace.
 */
public interface ICircuitBreakerService {

    /**
     * 判断该url第一次写入请求时是否已经被熔断
     *
     * @param serviceName
     * @param method
     * @param api
     * @return
     */
    boolean tryAcquirePermission(String serviceName, String method, String api);

    /**
     * 请求成功后，通知熔断器当前的成功状态
     *
     * @param serviceName
     * @param method
     * @param api
     * @param responseTime
     * @param instance
     */
    void handleSuccessfulServiceRequest(String serviceName, String method, String api, long responseTime, Server instance);

    /**
     * 请求异常后，通知熔断器当前的异常状态
     *
     * @param serviceName
     * @param method
     * @param api
     * @param instance
     * @param t
     */
    void handleFailedServiceRequest(String serviceName, String method, String api, Server instance, Throwable t);

    /**
     * 获取当前处于熔断打开状态的实例
     *
     * @param serviceName
     * @param serverList
     * @return
     */
    Set<Server> getOpenInstances(String serviceName, List<Server> serverList);

    /**
     * 获取当前接口的状态
     *
     * @param serviceName
     * @param method
     * @param api
     * @param instance
     * @return
     */
    CircuitBreakerState getState(String serviceName, String method, String api, Server instance);
}
