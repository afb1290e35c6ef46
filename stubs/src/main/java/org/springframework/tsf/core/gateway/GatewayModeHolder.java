package org.springframework.tsf.core.gateway;

/**
 * Stand-in for the platform's gateway mode holder. No gateway host here sets a downstream
 * namespace for the current thread, so there is none.
 */
public class GatewayModeHolder {

    public static String getDownstreamNamespaceId() {
        return null;
    }
}
