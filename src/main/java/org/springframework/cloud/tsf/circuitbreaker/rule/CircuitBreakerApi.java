/*
 * One API covered by an API-level strategy, given as an HTTP method and a path. toString gives,
 * for example, "GET /a".
 */
package org.springframework.cloud.tsf.circuitbreaker.rule;

/**
 * 接口级熔断的接口：HTTP 方法及路径
 */
public class CircuitBreakerApi {

    /**
     * Upper-cased when ApiCircuitBreakerService builds its keys, so "get" and "GET" name the same
     * API.
     */
    private String method;

    /**
     * Matched exactly, with no patterns: "/a/1" is not "/a".
     */
    private String path;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return method + " " + path;
    }
}
