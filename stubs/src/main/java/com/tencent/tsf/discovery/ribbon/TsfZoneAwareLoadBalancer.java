package com.tencent.tsf.discovery.ribbon;

import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAwareLoadBalancer;

import java.util.List;

/**
 * Stand-in for the platform's Ribbon load balancer: a ZoneAwareLoadBalancer with two hooks for
 * subclasses. afterChooseServer sees each server that chooseServer picked and may refuse it by
 * throwing; filterAllServer may leave servers out of the lists the rule chooses from.
 */
public class TsfZoneAwareLoadBalancer extends ZoneAwareLoadBalancer<Server> {

    public TsfZoneAwareLoadBalancer() {
        super();
    }

    @Override
    public Server chooseServer(Object key) {
        Server server = super.chooseServer(key);
        afterChooseServer(server, key);
        return server;
    }

    @Override
    public List<Server> getAllServers() {
        return filterAllServer(super.getAllServers());
    }

    @Override
    public List<Server> getReachableServers() {
        return filterAllServer(super.getReachableServers());
    }

    protected void afterChooseServer(Server server, Object key) {
    }

    protected List<Server> filterAllServer(List<Server> servers) {
        return servers;
    }
}
