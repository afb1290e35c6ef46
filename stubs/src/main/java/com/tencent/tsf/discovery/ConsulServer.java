package com.tencent.tsf.discovery;

import com.netflix.loadbalancer.Server;

import java.util.Map;

/**
 * Stand-in for the platform's discovered server: a Ribbon Server with the instance's metadata.
 */
public class ConsulServer extends Server {

    private final Map<String, String> metadata;

    public ConsulServer(String host, int port, Map<String, String> metadata) {
        super(host, port);
        this.metadata = metadata;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
