package com.tencent.tsf.consul;

import com.ecwid.consul.v1.ConsulClient;

/**
 * Stand-in for the platform's Consul client holder: wraps a consul-api ConsulClient.
 */
public class TsfConsulClient {

    private final ConsulClient consulClient;

    public TsfConsulClient(ConsulClient consulClient) {
        this.consulClient = consulClient;
    }

    public ConsulClient consulClient() {
        return consulClient;
    }
}
