/*
 * Wires circuit breaking into the application. Local rules are applied once the context has
 * finished creating singletons. One shared interceptor is added to each customized RestTemplate
 * and AsyncRestTemplate, and every Feign Client bean is wrapped as it is created. Each Ribbon
 * client gets the circuit-breaking load balancer, and gateway filters are registered only for the
 * gateway whose classes are present. Breakers and rules live in the CircuitBreakerService
 * singleton, which this configuration fills but does not own.
 */
package org.springframework.cloud.tsf.circuitbreaker.config;

import com.netflix.zuul.ZuulFilter;

import feign.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.AsyncRestTemplateCustomizer;
import org.springframework.cloud.client.loadbalancer.RestTemplateCustomizer;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.instrument.async.TsfCircuitBreakerAsyncRestTemplateInterceptor;
import org.springframework.cloud.tsf.circuitbreaker.instrument.feign.TsfCircuitBreakerFeignClientWrapper;
import org.springframework.cloud.tsf.circuitbreaker.instrument.rest.TsfCircuitBreakerRestTemplateInterceptor;
import org.springframework.cloud.tsf.circuitbreaker.instrument.scg.TsfGatewayCircuitBreakerFilter;
import org.springframework.cloud.tsf.circuitbreaker.instrument.scg.TsfGatewayCircuitBreakerStatusRecordFilter;
import org.springframework.cloud.tsf.circuitbreaker.instrument.zuul.TsfGatewayCircuitBreakerErrorFilter;
import org.springframework.cloud.tsf.circuitbreaker.instrument.zuul.TsfGatewayCircuitBreakerPostRouteFilter;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpRequestInterceptor;

/**
 * Joins the module to the application: local rules, the RestTemplate, AsyncRestTemplate and Feign
 * instrumentation, the Ribbon load balancer of every client, and the gateway filters of whichever
 * gateway is on the class path.
 */
@Configuration
@EnableConfigurationProperties(CircuitBreakerRuleProperties.class)
@Import(TsfCircuitBreakerEventConfiguration.class)
@RibbonClients(defaultConfiguration = TsfCircuitBreakerRibbonConfiguration.class)
public class TsfCircuitBreakerFilterAutoConfiguration {

    /**
     * Applies the local rules once every singleton, and so every event consumer, exists.
     */
    @Bean
    public SmartInitializingSingleton tsfCircuitBreakerRuleInitializer(ObjectProvider<StateTransmitEventConsumer> consumers,
                                                                       CircuitBreakerRuleProperties properties) {
        // orderedStream hands the consumers over sorted by their order; init then builds breakers
        // from properties.getRules() on the singleton that all instrumentation consults.
        return () -> CircuitBreakerService.getInstance().init(consumers.orderedStream().collect(Collectors.toList()),
                properties.getRules());
    }

    /**
     * setInterceptors sorts the list, so order 30 puts this interceptor before the load-balancer
     * interceptor that chooses the server inside it.
     */
    @Bean
    public RestTemplateCustomizer tsfCircuitBreakerRestTemplateCustomizer() {
        // One interceptor instance serves every template the customizer is given.
        TsfCircuitBreakerRestTemplateInterceptor interceptor = new TsfCircuitBreakerRestTemplateInterceptor();
        return restTemplate -> {
            // A new list is passed so setInterceptors replaces the template's list and sorts it,
            // instead of receiving the same list back.
            List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>(restTemplate.getInterceptors());
            interceptors.add(interceptor);
            restTemplate.setInterceptors(interceptors);
        };
    }

    /**
     * The async list is not sorted, so this interceptor is put first, before the async
     * load-balancer interceptor.
     */
    @Bean
    public AsyncRestTemplateCustomizer tsfCircuitBreakerAsyncRestTemplateCustomizer() {
        TsfCircuitBreakerAsyncRestTemplateInterceptor interceptor = new TsfCircuitBreakerAsyncRestTemplateInterceptor();
        return restTemplate -> {
            List<AsyncClientHttpRequestInterceptor> interceptors = new ArrayList<>(restTemplate.getInterceptors());
            // Index 0 places it ahead of every interceptor already present, whatever each one's
            // order.
            interceptors.add(0, interceptor);
            restTemplate.setInterceptors(interceptors);
        };
    }

    /**
     * Static, so Spring can create this post-processor early without instantiating the enclosing
     * configuration class.
     */
    @Bean
    public static BeanPostProcessor tsfCircuitBreakerFeignClientWrapperPostProcessor() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Any Feign Client bean is replaced by a wrapper around it; the wrapper check
                // stops a bean from being wrapped twice if it passes through again.
                if (bean instanceof Client && !(bean instanceof TsfCircuitBreakerFeignClientWrapper)) {
                    return new TsfCircuitBreakerFeignClientWrapper((Client) bean);
                }
                return bean;
            }
        };
    }

    /**
     * Zuul filters are registered only when Zuul's ZuulFilter class is on the class path.
     */
    @Configuration
    @ConditionalOnClass(ZuulFilter.class)
    static class TsfCircuitBreakerZuulConfiguration {

        @Bean
        public TsfGatewayCircuitBreakerPostRouteFilter tsfGatewayCircuitBreakerPostRouteFilter() {
            return new TsfGatewayCircuitBreakerPostRouteFilter();
        }

        @Bean
        public TsfGatewayCircuitBreakerErrorFilter tsfGatewayCircuitBreakerErrorFilter() {
            return new TsfGatewayCircuitBreakerErrorFilter();
        }
    }

    /**
     * Spring Cloud Gateway filters are registered only when GlobalFilter is on the class path.
     */
    @Configuration
    @ConditionalOnClass(GlobalFilter.class)
    static class TsfCircuitBreakerGatewayConfiguration {

        @Bean
        public TsfGatewayCircuitBreakerStatusRecordFilter tsfGatewayCircuitBreakerStatusRecordFilter() {
            return new TsfGatewayCircuitBreakerStatusRecordFilter();
        }

        @Bean
        public TsfGatewayCircuitBreakerFilter tsfGatewayCircuitBreakerFilter() {
            return new TsfGatewayCircuitBreakerFilter();
        }
    }
}
