package org.springframework.tsf.core;

/**
 * Stand-in for the platform's TsfContextCore: per-thread downstream service name, API and HTTP
 * method of the request being made.
 */
public class TsfContextCore {

    private static final ThreadLocal<String> DOWNSTREAM_SERVICE_NAME = new ThreadLocal<>();
    private static final ThreadLocal<String> DOWNSTREAM_API = new ThreadLocal<>();
    private static final ThreadLocal<String> REQUEST_HTTP_METHOD = new ThreadLocal<>();

    public static void putDownstreamServiceName(String serviceName) {
        DOWNSTREAM_SERVICE_NAME.set(serviceName);
    }

    public static String getDownstreamServiceName() {
        return DOWNSTREAM_SERVICE_NAME.get();
    }

    public static void putDownstreamApi(String api) {
        DOWNSTREAM_API.set(api);
    }

    public static String getDownstreamApi() {
        return DOWNSTREAM_API.get();
    }

    public static void putRequestHttpMethod(String method) {
        REQUEST_HTTP_METHOD.set(method);
    }

    public static String getRequestHttpMethod() {
        return REQUEST_HTTP_METHOD.get();
    }
}
