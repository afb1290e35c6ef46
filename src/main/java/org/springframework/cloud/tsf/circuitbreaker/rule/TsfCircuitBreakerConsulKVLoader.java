/*
 * Polls Consul for this application's circuit breaker rules and pushes only the changes into the
 * shared CircuitBreakerService singleton. Each scheduled run issues a blocking KV read under the
 * prefix from getCircuitBreakerRuleKey and passes the last seen Consul index. Nothing happens
 * unless the returned index differs. On a change, every value is parsed from YAML into a
 * CircuitBreakerRule, validated, keyed by target namespace and service, and compared with
 * circuitBreakerRuleMap, the rules applied on the previous change. Rules that vanished are
 * disabled, new or re-timestamped ones are sent as one batch, and the map is then replaced by the
 * new set.
 */
package org.springframework.cloud.tsf.circuitbreaker.rule;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.config.TsfCircuitBreakerAutoConfiguration;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * 应用自己在consul中订阅自己对应的路径
 * get 路径：circuitbreaker/{namespaceId}/{applicationName}
 */
@EnableTsfScheduling
public class TsfCircuitBreakerConsulKVLoader {
    private final static Logger logger = LoggerFactory.getLogger(TsfCircuitBreakerConsulKVLoader.class);
    /**
     * Consul index of the last processed response, where -1 means none has been processed yet. It
     * is sent back with each read so that the next read blocks until the data moves past it.
     */
    private Long circuitBreakerRuleIndex = -1L;
    private TsfConsulClient consulClient;
    /**
     * Wait time for the Consul blocking query, which the ecwid QueryParams takes in seconds; the
     * read returns early when the index changes.
     */
    private Integer watchTime = 55;
    /**
     * Rules last handed to CircuitBreakerService, keyed by CircuitBreakerUtil.append of target
     * namespace id and service name. Each new Consul snapshot is compared against this baseline.
     */
    Map<String, CircuitBreakerRule> circuitBreakerRuleMap = new HashMap<>();

    public TsfCircuitBreakerConsulKVLoader(TsfConsulClient consulClient) {
        this.consulClient = consulClient;
    }

    @TsfScheduled(fixedDelay = 1000)
    public void syncCircuitBreakerRule() {
        try {
            logger.debug("[TSF CIRCUIT BREAKER] tsf circuit breaker rule, consul kv namespace, getKey: {}",getCircuitBreakerRuleKey());
            Response<List<GetValue>> response = consulClient.consulClient().getKVValues(
                    getCircuitBreakerRuleKey(), TsfCircuitBreakerAutoConfiguration.getAclToken(),new QueryParams(watchTime, circuitBreakerRuleIndex));
            logger.debug("[TSF CIRCUIT BREAKER] tsf circuit breaker rule, consul kv namespace, response: {}",response);

            // A matching index means the KV data has not changed since the last round, so the
            // whole rebuild is skipped.
            if (!circuitBreakerRuleIndex.equals(response.getConsulIndex())) { // require circuit breaker rule refresh
                circuitBreakerRuleIndex = response.getConsulIndex();
                logger.debug("[TSF CIRCUIT BREAKER LOADER] TSF circuit breaker loader start NEW round, circuitBreakerRuleIndex: {}",circuitBreakerRuleIndex);
                List<GetValue> getValues = response.getValue();
                Map<String, CircuitBreakerRule> newCircuitBreakerRuleMap = new HashMap<>();
                // SafeConstructor makes SnakeYAML build only plain maps, lists and scalars, which
                // Jackson then binds. Unknown properties are ignored, so extra keys in a stored
                // document do not make the rule fail to parse.
                Yaml yaml = new Yaml(new SafeConstructor());
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                if (!CollectionUtils.isEmpty(getValues)) {
                    for (GetValue circuitBreakerConsulValue : getValues) {
                        if (circuitBreakerConsulValue == null) {
                            continue;
                        }

                        // Consul returns values Base64-encoded, and the decoded text is the YAML
                        // rule body. Empty values are skipped.
                        String decodedValue = circuitBreakerConsulValue.getDecodedValue();
                        logger.info("[TSF CIRCUIT BREAKER LOADER] tsf circuit breaker rule, consul kv service, value: {}", decodedValue);
                        if (StringUtils.isEmpty(decodedValue)) {
                            continue;
                        }
                        try {
                            // YAML becomes JSON by re-serializing the loaded object, so Jackson's
                            // binding applies to CircuitBreakerRule. A parse failure here only
                            // drops this key, and the catch below lets the remaining values still
                            // load.
                            String circuitBreakerJsonString = mapper.writeValueAsString(yaml.load(decodedValue));
                            CircuitBreakerRule circuitBreakerRule = mapper.readValue(circuitBreakerJsonString,
                                    new TypeReference<CircuitBreakerRule>() {
                                    });
                            if (!circuitBreakerRule.validate()) {
                                logger.info("[TSF CIRCUIT BREAKER LOADER WARN] Validate circuit breaker rule failed. rule: {}", circuitBreakerRule);
                                continue;
                            }
                            // Two values that resolve to the same namespace and service share a
                            // key, and the one listed later replaces the earlier one.
                            newCircuitBreakerRuleMap.put(CircuitBreakerUtil.append(circuitBreakerRule.getTargetNamespaceId(), circuitBreakerRule.getTargetServiceName()), circuitBreakerRule);
                        } catch (Exception ex) {
                            logger.error("[TSF CIRCUIT BREAKER LOADER ERROR] tsf circuit breaker rule load error. Key path:" + circuitBreakerConsulValue.getKey(), ex);
                        }
                    }
                }
                /**
                 * step to find the delta
                 * if serviceName is not exist in new set :
                 *   remove it .
                 * if serviceName exist in both set :
                 *   if the updatetime is equal , skip
                 *   else
                 *     add to a list.
                 * if serviceName is not exist in old set
                 *   add to list
                 * do the update .
                 */
                logger.debug("[TSF CIRCUIT BREAKER LOADER] Index = {}, Start compare old and new rule.",circuitBreakerRuleIndex);

                // Collects the rules to apply: changed ones from the first loop and brand-new ones
                // from the second. Unchanged rules are left out, so their circuit breaker state is
                // not touched.
                List<CircuitBreakerRule> newRules = new ArrayList<>();
                //if serviceName is not exist in new set :
                for (Map.Entry<String, CircuitBreakerRule> entry : circuitBreakerRuleMap.entrySet()) {
                    String cbKey = entry.getKey();
                    String targetServiceName = entry.getValue().getTargetServiceName();
                    String targetNamespaceId = entry.getValue().getTargetNamespaceId();
                    CircuitBreakerRule oldRule = entry.getValue();
                    CircuitBreakerRule newRule = newCircuitBreakerRuleMap.get(cbKey);
                    logger.info("[TSF CIRCUIT BREAKER LOADER] Index = {}, Old rule : {},  new rule {}.",circuitBreakerRuleIndex, oldRule,newRule);
                    // A rule present last round but absent now is disabled in
                    // CircuitBreakerService, which also removes its namespace from that service's
                    // reverse index.
                    if (newRule == null) {
                        logger.info("[TSF CIRCUIT BREAKER LOADER] Ready to disable rule. targetNamespaceId: {}, targetServiceName: {}"
                                ,targetNamespaceId,targetServiceName);
                        CircuitBreakerService.getInstance().disableCircuitBreaker(targetNamespaceId,targetServiceName);
                        continue;
                    } else {
                        // if the updateTime is equal , skip
                        // else add to a list
                        if (newRule.getUpdateTime().equals(oldRule.getUpdateTime())) {
                            continue;
                        } else {
                            newRules.add(newRule);
                        }
                    }
                }
                // if serviceName is not exist in old set add to list
                for (Map.Entry<String, CircuitBreakerRule> entry : newCircuitBreakerRuleMap.entrySet()) {
                    String cbKey = entry.getKey();
                    CircuitBreakerRule newRule = entry.getValue();
                    CircuitBreakerRule oldRule = circuitBreakerRuleMap.get(cbKey);
                    if (oldRule == null) {
                        newRules.add(newRule);
                    }
                }
                // Applied before the baseline is swapped, so the next round compares against
                // exactly what was sent. An empty list does nothing.
                CircuitBreakerService.getInstance().updateCircuitBreakerRule(newRules);
                circuitBreakerRuleMap.clear();
                circuitBreakerRuleMap.putAll(newCircuitBreakerRuleMap);
            }
        }catch (Exception e) {
            // Any failure, including an unreachable Consul, puts this thread to sleep before the
            // next scheduled run. The sleep length is the consulErrorSleep system property in
            // milliseconds, 60000 by default. A non-numeric value makes the sleep itself fail, and
            // that is only logged.
            logger.error("[TSF CIRCUIT BREAKER LOADER ERROR] tsf circuit breaker rule load error. Key path:" + getCircuitBreakerRuleKey(), e);
            try {
                String value = System.getProperty("consulErrorSleep","60000");
                Thread.sleep(Long.valueOf(value));
            }catch (Exception e1){
                logger.error("error in sleep, msg: "+e1.getMessage());
            }
        }
    }

    /**
     * Example: namespace ns-a and application order give circuitbreaker/ns-a/order, which is used
     * as the key prefix for the KV list read.
     */
    private String getCircuitBreakerRuleKey() {
        return String.format("circuitbreaker/%s/%s",
                TsfCircuitBreakerAutoConfiguration.getNamespaceId(), TsfCircuitBreakerAutoConfiguration.getApplicationName());
    }

    /**
     * Returns the live map, not a copy; each sync round clears and refills this same instance.
     */
    public Map<String, CircuitBreakerRule> getCircuitBreakerRuleMap() {
        return circuitBreakerRuleMap;
    }
}
