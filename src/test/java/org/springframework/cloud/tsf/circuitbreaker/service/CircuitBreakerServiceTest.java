/*
 * Unit tests of the CircuitBreakerService singleton, using rules built in code. They cover
 * breakers at the service, API and instance level, the limit on how many instances may be left
 * out, rule validation and disabling. rule() builds one strategy: it opens at 50% failures in a
 * window of 4 calls once at least 2 are recorded, and waits 300 ms before half-opening. fail()
 * records a given number of failures. Every test shares the instance from getInstance, so clear()
 * disables all breakers after each one.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerApi;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum.API;
import static org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum.INSTANCE;
import static org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum.SERVICE;

class CircuitBreakerServiceTest {

    private static final String NS = "ns";
    /**
     * One shared cause is passed with every recorded failure.
     */
    private static final RuntimeException FAILURE = new RuntimeException("failed");

    private final CircuitBreakerService service = CircuitBreakerService.getInstance();

    @AfterEach
    void clear() {
        service.disableAllCircuitBreaker();
    }

    /**
     * A slow-call rate of 100% with a 10000 ms limit means calls recorded here at 5 ms never count
     * as slow. With no apis given, the API list stays null.
     */
    static CircuitBreakerRule rule(String serviceName, TsfCircuitBreakerIsolationLevelEnum level, CircuitBreakerApi... apis) {
        CircuitBreakerStrategy strategy = new CircuitBreakerStrategy();
        strategy.setFailureRateThreshold(50);
        strategy.setSlowCallRateThreshold(100);
        strategy.setSlowCallDurationThreshold(10000);
        strategy.setWaitDurationInOpenState(300);
        strategy.setSlidingWindowSize(4);
        strategy.setMinimumNumberOfCalls(2);
        strategy.setMaxEjectionPercent(50);
        strategy.setApiList(apis.length == 0 ? null : Arrays.asList(apis));
        CircuitBreakerRule rule = new CircuitBreakerRule();
        rule.setTargetNamespaceId(NS);
        rule.setTargetServiceName(serviceName);
        rule.setIsolationLevel(level);
        rule.setStrategyList(Collections.singletonList(strategy));
        rule.setUpdateTime("1");
        return rule;
    }

    static CircuitBreakerApi api(String method, String path) {
        CircuitBreakerApi api = new CircuitBreakerApi();
        api.setMethod(method);
        api.setPath(path);
        return api;
    }

    /**
     * Each call records one failure on the given service, method, path and instance, all in
     * namespace NS.
     */
    private void fail(String serviceName, String method, String path, Server instance, int times) {
        for (int i = 0; i < times; i++) {
            service.handleFailedServiceRequest(NS, serviceName, method, path, instance, FAILURE);
        }
    }

    @Test
    void serviceRuleOpensOnFailuresThenHalfOpensAndClosesOnSuccesses() {
        // 2 failures meet the minimum of 2 calls at a 100% failure rate, which is over the 50%
        // threshold.
        service.init(null, Collections.singletonList(rule("svc", SERVICE)));
        assertThat(service.getState(NS, "svc", "GET", "/a", null)).isEqualTo(CircuitBreakerState.CLOSED);

        fail("svc", "GET", "/a", null, 2);
        // The failures were on GET /a but POST /b reads OPEN, so one service-level breaker covers
        // every API.
        assertThat(service.getState(NS, "svc", "POST", "/b", null)).isEqualTo(CircuitBreakerState.OPEN);
        assertThat(service.tryAcquirePermission(NS, "svc", "POST", "/b")).isFalse();
        // A service with no rule is always let through.
        assertThat(service.tryAcquirePermission(NS, "other", "GET", "/a")).isTrue();

        // After the 300 ms wait, a permission request is granted and moves the breaker to
        // HALF_OPEN.
        await().atMost(Duration.ofSeconds(5)).until(() -> service.tryAcquirePermission(NS, "svc", "GET", "/a"));
        assertThat(service.getState(NS, "svc", "GET", "/a", null)).isEqualTo(CircuitBreakerState.HALF_OPEN);
        // Ten fast successes are enough to close the breaker from half-open.
        for (int i = 0; i < 10; i++) {
            service.handleSuccessfulServiceRequest(NS, "svc", "GET", "/a", 5, null);
        }
        assertThat(service.getState(NS, "svc", "GET", "/a", null)).isEqualTo(CircuitBreakerState.CLOSED);
    }

    @Test
    void apiRuleOpensOnlyTheListedApiThatFails() {
        // The rule lists "get" in lower case, but failures on "GET" still open /a, so method
        // matching ignores case.
        service.updateCircuitBreakerRule(rule("svc", API, api("get", "/a"), api("POST", "/b")));
        assertThat(service.getServiceCircuitIsolationLevel(NS, "svc")).isEqualTo(API);

        fail("svc", "GET", "/a", null, 2);
        // Failures on an API that is not listed are not tracked at all.
        fail("svc", "GET", "/unlisted", null, 2);
        assertThat(service.tryAcquirePermission(NS, "svc", "GET", "/a")).isFalse();
        assertThat(service.tryAcquirePermission(NS, "svc", "POST", "/b")).isTrue();
        assertThat(service.tryAcquirePermission(NS, "svc", "GET", "/unlisted")).isTrue();
        // /b is listed but never failed, so it keeps its own closed breaker, apart from /a.
        assertThat(service.getState(NS, "svc", "POST", "/b", null)).isEqualTo(CircuitBreakerState.CLOSED);
        assertThat(service.getState(NS, "svc", "GET", "/unlisted", null)).isEqualTo(CircuitBreakerState.UNREGISTERED);
    }

    @Test
    void instanceRuleLeavesOutFailingInstancesUpToMaxEjectionAndTakesThemBack() {
        service.updateCircuitBreakerRule(rule("svc", INSTANCE));
        Server a = new Server("10.0.0.1", 80);
        Server b = new Server("10.0.0.2", 80);
        List<Server> servers = Arrays.asList(a, b);
        assertThat(service.tryAcquirePermission(NS, "svc", "GET", "/a")).isTrue();
        // b records a success first. When its two failures follow, its window holds 3 calls and 2
        // of 3 (67%) is still over 50%, so it opens too.
        service.handleSuccessfulServiceRequest(NS, "svc", "GET", "/a", 5, b);

        fail("svc", "GET", "/a", a, 2);
        fail("svc", "GET", "/a", b, 2);
        assertThat(service.getState(NS, "svc", "GET", "/a", a)).isEqualTo(CircuitBreakerState.OPEN);
        assertThat(service.getState(NS, "svc", "GET", "/a", b)).isEqualTo(CircuitBreakerState.OPEN);
        // 50% of two instances: only the first to open is left out
        assertThat(service.getAllNamespaceOpenInstances("svc", servers)).containsExactly(a);
        // A service with no rule gives null, not an empty list.
        assertThat(service.getAllNamespaceOpenInstances("other", servers)).isNull();

        // Once the 300 ms wait is over, a moves to half-open and is no longer left out.
        await().atMost(Duration.ofSeconds(5)).until(() -> service.getAllNamespaceOpenInstances("svc", servers).isEmpty());
        assertThat(service.getState(NS, "svc", "GET", "/a", a)).isEqualTo(CircuitBreakerState.HALF_OPEN);
    }

    @Test
    void openInstancesAreFoundPastANamespaceDisabledById() {
        CircuitBreakerRule disabled = rule("svc", INSTANCE);
        // "ns-disabled" comes before "ns" when the namespaces of "svc" are scanned
        disabled.setTargetNamespaceId("ns-disabled");
        service.updateCircuitBreakerRule(disabled);
        service.updateCircuitBreakerRule(rule("svc", INSTANCE));
        // The disabled namespace comes first in the scan but must be skipped without ending it, so
        // the open instance in NS is still found.
        service.disableCircuitBreaker("ns-disabled");
        Server a = new Server("10.0.0.1", 80);
        Server b = new Server("10.0.0.2", 80);
        // b is known to the breaker and healthy, so only a is ejected.
        service.handleSuccessfulServiceRequest(NS, "svc", "GET", "/a", 5, b);
        fail("svc", "GET", "/a", a, 2);
        assertThat(service.getAllNamespaceOpenInstances("svc", Arrays.asList(a, b))).containsExactly(a);
    }

    @Test
    void anOpenEventForARemovedInstanceTakesNoEjectionSlot() {
        // Built directly, outside the singleton, so moveToOpen can be called with an instance that
        // is not in the server list.
        InstanceCircuitBreakerService instances = new InstanceCircuitBreakerService(rule("svc", INSTANCE), null, "svc");
        Server a = new Server("10.0.0.1", 80);
        Server b = new Server("10.0.0.2", 80);
        instances.handleSuccessfulServiceRequest("svc", "GET", "/a", 5, a);
        instances.handleSuccessfulServiceRequest("svc", "GET", "/a", 5, b);
        instances.moveToOpen("10.0.0.9:80");
        for (int i = 0; i < 2; i++) {
            instances.handleFailedServiceRequest("svc", "GET", "/a", a, FAILURE);
        }
        // a still opens after two failures and fills the single slot.
        assertThat(instances.getOpenInstances("svc", Arrays.asList(a, b))).containsExactly(a);
    }

    @Test
    void invalidRulesAreNotApplied() {
        CircuitBreakerRule noNamespace = rule("svc", SERVICE);
        // A blank namespace counts as missing.
        noNamespace.setTargetNamespaceId(" ");
        CircuitBreakerRule noLevel = rule("svc", null);
        CircuitBreakerRule noStrategy = rule("svc", SERVICE);
        noStrategy.setStrategyList(Collections.emptyList());
        CircuitBreakerRule rateOutOfRange = rule("svc", SERVICE);
        // A rate over 100 is out of range.
        rateOutOfRange.getStrategyList().get(0).setFailureRateThreshold(101);
        CircuitBreakerRule noWindow = rule("svc", SERVICE);
        noWindow.getStrategyList().get(0).setSlidingWindowSize(0);
        CircuitBreakerRule apiWithoutApis = rule("svc", API);
        // A listed API with a null path makes the rule invalid.
        CircuitBreakerRule apiWithoutPath = rule("svc", API, api("GET", null));
        CircuitBreakerRule instanceWithoutEjection = rule("svc", INSTANCE);
        // 0% ejection is rejected for an INSTANCE rule.
        instanceWithoutEjection.getStrategyList().get(0).setMaxEjectionPercent(0);

        for (CircuitBreakerRule invalid : Arrays.asList(noNamespace, noLevel, noStrategy, rateOutOfRange, noWindow,
                apiWithoutApis, apiWithoutPath, instanceWithoutEjection)) {
            // Each rule fails validate(), and updateCircuitBreakerRule refuses it and returns
            // false.
            assertThat(invalid.validate()).as(invalid.toString()).isFalse();
            assertThat(service.updateCircuitBreakerRule(invalid)).isFalse();
        }
        // None of the invalid rules registered a breaker.
        assertThat(service.getState(NS, "svc", "GET", "/a", null)).isEqualTo(CircuitBreakerState.UNREGISTERED);
        assertThat(service.updateCircuitBreakerRule(rule("svc", API, api("GET", "/a")))).isTrue();
    }

    @Test
    void disabledBreakersLetEveryCallPass() {
        service.updateCircuitBreakerRule(rule("svc", SERVICE));
        service.updateCircuitBreakerRule(rule("svc2", INSTANCE));
        fail("svc", "GET", "/a", null, 2);
        assertThat(service.disableCircuitBreaker(NS, "svc")).isTrue();
        // The second disable returns false because the breaker is already gone.
        assertThat(service.disableCircuitBreaker(NS, "svc")).isFalse();
        // The open breaker from the failures above no longer refuses calls once disabled.
        assertThat(service.tryAcquirePermission(NS, "svc", "GET", "/a")).isTrue();
        assertThat(service.getState(NS, "svc", "GET", "/a", null)).isEqualTo(CircuitBreakerState.UNREGISTERED);
        // Disabling one service leaves other services in the namespace untouched.
        assertThat(service.getServiceCircuitIsolationLevel(NS, "svc2")).isEqualTo(INSTANCE);

        service.disableCircuitBreaker(NS);
        // With the namespace disabled, svc2 has no rule, and the level falls back to SERVICE.
        assertThat(service.getServiceCircuitIsolationLevel(NS, "svc2")).isEqualTo(SERVICE);

        service.updateCircuitBreakerRule(rule("svc", SERVICE));
        fail("svc", "GET", "/a", null, 2);
        service.disableAllCircuitBreaker();
        assertThat(service.tryAcquirePermission(NS, "svc", "GET", "/a")).isTrue();
        // After everything is disabled, no rule is left for svc2, so the result is null.
        assertThat(service.getAllNamespaceOpenInstances("svc2", Collections.emptyList())).isNull();
    }
}
