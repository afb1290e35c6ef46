/*
 * Copies application name, namespace, region, zone and ACL token from the environment into static
 * fields for code outside the bean to read, and defines the Consul KV loader for circuit breaker
 * rules when Consul and its config watch are enabled. The static getters return null until Spring
 * has built this bean and called its setters.
 */
package org.springframework.cloud.tsf.circuitbreaker.config;

import com.tencent.tsf.consul.TsfConsulClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.tsf.circuitbreaker.rule.TsfCircuitBreakerConsulKVLoader;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@RefreshScope
@Configuration
@ImportAutoConfiguration(TsfCircuitBreakerFilterAutoConfiguration.class)
public class TsfCircuitBreakerAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(TsfCircuitBreakerAutoConfiguration.class);

    /**
     * Static so the static getters can serve them; a missing property leaves an empty string
     * rather than null once the setters have run.
     */
    private static String namespaceId;

    private static String applicationName;

    private static String tsfRegion;

    private static String tsfZone;

    private static String aclToken;

    @Value("${spring.application.name:}")
    public void setApplicationName(String applicationName) {
        TsfCircuitBreakerAutoConfiguration.applicationName = applicationName;
    }
    
    public static String getApplicationName() {
        return applicationName;
    }

    @Value("${tsf_namespace_id:}")
    public void setNamespaceId(String namespaceId) {
        TsfCircuitBreakerAutoConfiguration.namespaceId = namespaceId;
    }

    public static String getNamespaceId() {
        return namespaceId;
    }

    /**
     * Takes the first defined of tsf_token, consul.token, CONSUL_TOKEN, spring.cloud.consul.token
     * and SPRING_CLOUD_CONSUL_TOKEN, otherwise an empty string.
     */
    @Value("${tsf_token:${consul.token:${CONSUL_TOKEN:${spring.cloud.consul.token:${SPRING_CLOUD_CONSUL_TOKEN:}}}}}")
    public void setAclToken(String aclToken) {
        TsfCircuitBreakerAutoConfiguration.aclToken = aclToken;
    }

    public static String getAclToken() {
        return aclToken;
    }

    public static String getTsfRegion() {
        return tsfRegion;
    }

    @Value("${tsf_region:}")
    public void setTsfRegion(String tsfRegion) {
        TsfCircuitBreakerAutoConfiguration.tsfRegion = tsfRegion;
    }

    public static String getTsfZone() {
        return tsfZone;
    }

    @Value("${tsf_zone:}")
    public void setTsfZone(String tsfZone) {
        TsfCircuitBreakerAutoConfiguration.tsfZone = tsfZone;
    }

    /**
     * A missing watch property counts as enabled; setting it to false leaves the loader undefined.
     */
    @Bean
    @ConditionalOnConsulEnabled
    @ConditionalOnProperty(name = "spring.cloud.consul.config.watch.enabled", matchIfMissing = true)
    public TsfCircuitBreakerConsulKVLoader tsfCircuitBreakerConsulKVLoader(TsfConsulClient consulClient) {
        return new TsfCircuitBreakerConsulKVLoader(consulClient);
    }


}
