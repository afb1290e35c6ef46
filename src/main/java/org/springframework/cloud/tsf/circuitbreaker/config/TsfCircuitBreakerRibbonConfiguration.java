/*
 * Builds each Ribbon client's load balancer from that client's own configuration beans. The
 * circuit-breaking balancer is set up step by step and filled with servers once before Ribbon uses
 * it.
 */
package org.springframework.cloud.tsf.circuitbreaker.config;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ServerListFilter;

import org.springframework.cloud.tsf.circuitbreaker.instrument.ribbon.TsfRibbonCircuitBreakerLoadbalancer;
import org.springframework.context.annotation.Bean;

/**
 * Default configuration of every Ribbon client: its load balancer is the circuit-breaking one,
 * fed with the client's own rule, ping, server list and server-list filter.
 */
public class TsfCircuitBreakerRibbonConfiguration {

    @Bean
    public ILoadBalancer tsfRibbonCircuitBreakerLoadbalancer(IClientConfig config, ServerList<Server> serverList,
                                                             ServerListFilter<Server> serverListFilter, IRule rule, IPing ping) {
        // Client config is applied first, then the pieces that decide and check servers, and last
        // the server list and its filter.
        TsfRibbonCircuitBreakerLoadbalancer loadBalancer = new TsfRibbonCircuitBreakerLoadbalancer();
        loadBalancer.initWithNiwsConfig(config);
        loadBalancer.setRule(rule);
        loadBalancer.setPing(ping);
        loadBalancer.setServerListImpl(serverList);
        loadBalancer.setFilter(serverListFilter);
        // Fetches servers once, through the list and filter just set, so the balancer has servers
        // before its first choice.
        loadBalancer.updateListOfServers();
        return loadBalancer;
    }
}
