/*
 * Logs each breaker state transition and forwards open and close transitions to
 * CircuitBreakerEventCollector. consume fills a map with rule and breaker fields and picks a
 * reason from the transition and metrics. It queues a trigger event for CLOSED to OPEN and a
 * recover event for any move to CLOSED, then logs the map and the raw event. eventCollector is set
 * only by Spring field injection.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;

public class StateTransmitEventLogConsumer implements StateTransmitEventConsumer {
	private static final Logger logger = LoggerFactory.getLogger(StateTransmitEventLogConsumer.class);
	/**
	 * Two placeholders: the rate label and the threshold; %% prints a literal percent sign after
	 * the threshold.
	 */
	private static final String CIRCUIT_BREAKER_OPEN_EVENT_LOG_TEMPLATE = "%s 大于 %s%% 触发熔断器开启";
	private static final String CIRCUIT_BREAKER_CLOSE_EVENT_LOG_TEMPLATE = "触发熔断器关闭";
	private static final String FAIL_RATE = "失败请求比例";
	private static final String SLOW_CALL_RATE = "慢响应请求比例";

	@Autowired
	private CircuitBreakerEventCollector eventCollector;

	@Override
	public void consume(TsfCircuitBreakerStateTransmitEvent event, CircuitBreakerRule rule, CircuitBreakerStrategy strategy, CircuitBreaker.Metrics metrics) {
		StringBuilder sb = new StringBuilder("[TSF CIRCUIT BREAKER EVENT LOG]").append("data=");
		// Raw HashMap, so the key order in the logged text is not fixed.
		Map eventLogMap = new HashMap();
		eventLogMap.put("timestamp", System.currentTimeMillis());
		eventLogMap.put("targetServiceName", rule.getTargetServiceName());
		eventLogMap.put("targetNamespaceId", rule.getTargetNamespaceId());
		eventLogMap.put("microserviceId", rule.getMicroserviceId());
		eventLogMap.put("isolationLevel", rule.getIsolationLevel());
		eventLogMap.put("targetName", event.getCircuitBreakerName());

		// Stays empty for transitions that neither go from CLOSED to OPEN nor end in CLOSED, and
		// these are logged with an empty reason.
		String reason = "";
		if (event.getFrom() == CircuitBreakerState.CLOSED && event.getTo() == CircuitBreakerState.OPEN) {
			// The slow-call rate is checked first. With slow 60 against threshold 50 and failure
			// 70 against 50, the reason names slow calls. The failure-rate text is used whenever
			// the slow rate is under its threshold.
			if (metrics.getSlowCallRate() >= strategy.getSlowCallRateThreshold()) {
				reason = String.format(CIRCUIT_BREAKER_OPEN_EVENT_LOG_TEMPLATE, SLOW_CALL_RATE, strategy.getSlowCallRateThreshold());
			} else {
				reason = String.format(CIRCUIT_BREAKER_OPEN_EVENT_LOG_TEMPLATE, FAIL_RATE, strategy.getFailureRateThreshold());
			}
			// Time in epoch seconds; the rates here are sent unclamped, unlike in the close
			// branch.
			eventCollector.addCircuitBreakerEvent(
					System.currentTimeMillis() / 1000,
					CircuitBreakerEventCollector.STATUS_TRIGGER,
					rule.getTargetServiceName(),
					rule.getTargetNamespaceId(),
					event.getCircuitBreakerName(),
					String.valueOf(metrics.getFailureRate()),
					String.valueOf(metrics.getSlowCallRate())
			);
		}
		// Matches a move to CLOSED from any state.
		if (event.getTo() == CircuitBreakerState.CLOSED) {
			reason = String.format(CIRCUIT_BREAKER_CLOSE_EVENT_LOG_TEMPLATE);
			// resilience4j reports -1 when too few calls were recorded; formatRate turns that into
			// "0.0".
			eventCollector.addCircuitBreakerEvent(
					System.currentTimeMillis() / 1000,
					CircuitBreakerEventCollector.STATUS_RECOVER,
					rule.getTargetServiceName(),
					rule.getTargetNamespaceId(),
					event.getCircuitBreakerName(),
					String.valueOf(formatRate(metrics.getFailureRate())),
					String.valueOf(formatRate(metrics.getSlowCallRate()))
			);
		}
		eventLogMap.put("reason", reason);
		sb.append(eventLogMap);
		logger.info(sb.toString());
		logger.info("[TSF CIRCUIT BREAKER STATE LOG] CircuitBreaker STATE CHANGED {}", event);

	}

	/**
	 * 负值的比例格式化为 0
	 */
	private float formatRate(float rate) {
		if (rate < 0f) {
			return 0f;
		}
		return rate;
	}
}
