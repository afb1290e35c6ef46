/*
 * Buffers circuit-breaker trigger and recover events in a bounded queue and sends them in batches
 * to an event-master HTTP endpoint. addCircuitBreakerEvent builds the endpoint URI on first use,
 * wraps the caller's values as dimension and message key/value pairs, and enqueues the record.
 * report runs on a fixed 1000 ms delay and drains the queue up to 50 records at a time. Each batch
 * goes into a wrapper carrying app id and region, and postEvent sends it as JSON and checks the
 * response's return code.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.tsf.serviceregistry.TsfRegistration;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;

@Component
@EnableTsfScheduling
public class CircuitBreakerEventCollector {
	private static final Logger LOG = LoggerFactory.getLogger(CircuitBreakerEventCollector.class);
	Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	@Value("${tsf_event_master_ip:169.254.0.77}")
	private String eventMasterIp;

	@Value("${tsf_event_master_port:15200}")
	private Integer eventMasterPort;

	@Value("${tsf_app_id:}")
	private String appId;

	@Value("${tsf_region:}")
	private String region;

	@Value("${tsf_instance_id:}")
	private String instanceId;

	@Value("${tsf_namespace_id:}")
	private String tsfNamespaceId;

	@Value("${spring.application.name:}")
	private String serviceName;

	/**
	 * Capacity of eventQueue: once 1000 records are waiting, add throws and each new event is
	 * dropped until report drains some.
	 */
	private static final Integer QUEUE_THRESHOLD = 1000;
	/**
	 * Most records sent per POST; a backlog of 120 goes out as 50, 50 and 20.
	 */
	private static final Integer MAX_BATCH_SIZE = 50;
	private static final String EVENT_NAME = "circuit_break";
	/**
	 * StateTransmitEventLogConsumer sends TRIGGER when a breaker goes from CLOSED to OPEN, and
	 * RECOVER when one moves to CLOSED.
	 */
	public static final Byte STATUS_RECOVER = 0;
	public static final Byte STATUS_TRIGGER = 1;

	/**
	 * The first three keys go into dimensions and the rest into additionalMsg.
	 */
	private static final String APP_ID_KEY = "app_id";
	private static final String NAMESPACE_ID_KEY = "namespace_id";
	private static final String SERVICE_NAME_KEY = "service_name";
	private static final String UPSTREAM_SERVICE_KEY = "upstream_service";
	private static final String UPSTREAM_NAMESPACE_ID_KEY = "upstream_namespace";
	private static final String DOWNSTREAM_SERVICE_KEY = "downstream_service";
	private static final String DOWNSTREAM_NAMESPACE_ID_KEY = "downstream_namespace";
	private static final String ISOLATION_OBJECT_KEY = "isolation_object";
	private static final String FAILURE_RATE_KEY = "failure_rate";
	private static final String SLOW_CALL_RATE_KEY = "slow_call_rate";


	/**
	 * Hand-off between any thread calling addCircuitBreakerEvent and the scheduled report thread.
	 */
	private BlockingQueue<TsfEventData> eventQueue = new LinkedBlockingQueue<>(QUEUE_THRESHOLD);

	private List<TsfGenericEvent> failedEventList = new ArrayList<>(MAX_BATCH_SIZE);
	/**
	 * Volatile, so a thread that sees init as true also sees the uri written before it.
	 */
	private volatile boolean init = false;
	private URI uri;

	/**
	 * Records one event; occurTime is passed through unchanged, and isolationObject is also
	 * appended to the instance id.
	 */
	public void addCircuitBreakerEvent(long occurTime, Byte status, String targetServiceName, String targetNamespace, String isolationObject, String failureRate, String slowCallRate) {
		// Double-checked lazy initialisation. init is set once the URI is built, so no thread reads
		// uri before it is ready. A failed build is not retried: uri stays null and every later
		// event is dropped.
		if (!init) {
			synchronized (this) {
				if (!init) {
					String normalizeInstance = TsfRegistration.normalizeForDns(instanceId);
					try {
						uri = new URIBuilder().setScheme("http")
								.setHost(eventMasterIp)
								.setPort(eventMasterPort)
								.setPath(String.format(
										"/v1/event/%s/%s",
										URLEncoder.encode(serviceName, "UTF-8"),
										URLEncoder.encode(normalizeInstance, "UTF-8")
								))
								.setParameter("token", TsfContext.getToken())
								.build();
					} catch (URISyntaxException | UnsupportedEncodingException e) {
						LOG.error("[CIRCUIT BREAKER EVENT FATAL] Build event request url fail.", e);
					}
					// Set even when the build failed, so the build is tried only once.
					init = true;
				}
			}
		}
		if (uri == null) {
			LOG.warn("build event request url fail, can not sent event.");
			return;
		}

		TsfEventData eventData = new TsfEventData();
		eventData.setOccurTime(occurTime);
		eventData.setEventName(EVENT_NAME);
		eventData.setStatus(status);

		List<TsfEventDataPair> dimensions = new ArrayList<>();
		dimensions.add(new TsfEventDataPair(APP_ID_KEY, appId));
		dimensions.add(new TsfEventDataPair(NAMESPACE_ID_KEY, tsfNamespaceId));
		dimensions.add(new TsfEventDataPair(SERVICE_NAME_KEY, serviceName));
		eventData.setDimensions(dimensions);

		List<TsfEventDataPair> additionalMsg = new ArrayList<>();
		additionalMsg.add(new TsfEventDataPair(UPSTREAM_SERVICE_KEY, serviceName));
		additionalMsg.add(new TsfEventDataPair(UPSTREAM_NAMESPACE_ID_KEY, tsfNamespaceId));
		additionalMsg.add(new TsfEventDataPair(DOWNSTREAM_SERVICE_KEY, targetServiceName));
		additionalMsg.add(new TsfEventDataPair(DOWNSTREAM_NAMESPACE_ID_KEY, targetNamespace));
		additionalMsg.add(new TsfEventDataPair(ISOLATION_OBJECT_KEY, isolationObject));
		additionalMsg.add(new TsfEventDataPair(FAILURE_RATE_KEY, failureRate));
		additionalMsg.add(new TsfEventDataPair(SLOW_CALL_RATE_KEY, slowCallRate));
		eventData.setAdditionalMsg(additionalMsg);
		eventData.setInstanceId(instanceId + "#" + isolationObject);

		// add throws when the queue is full rather than blocking, so the caller's state-transition
		// path never waits or fails here.
		try {
			eventQueue.add(eventData);
		} catch (Exception e) {
			LOG.warn("[TSF CIRCUIT BREAKER EVENT COLLECTOR] eventQueue is full. Log this event and drop it.");
		}
	}

	public BlockingQueue<TsfEventData> getEventQueue() {
		return eventQueue;
	}

	public List<TsfGenericEvent> getFailedEventList() {
		return failedEventList;
	}

	@TsfScheduled(initialDelay = 1000, fixedDelay = 1000)
	public void report() {
		// Loops until the queue is empty, so events added while batches are being posted go out in
		// the same run.
		while (!eventQueue.isEmpty()) {
			List<TsfEventData> eventDataList = new ArrayList<>();
			TsfGenericEvent genericEvent = new TsfGenericEvent();
			eventQueue.drainTo(eventDataList, MAX_BATCH_SIZE);
			genericEvent.setEventData(eventDataList);
			genericEvent.setAppId(appId);
			genericEvent.setRegion(region);
			postEvent(genericEvent);
		}
	}

	/**
	 * Posts one batch. Connect timeout is 2s, and pool wait and socket read are 10s each. Any
	 * failure is caught and logged, and that batch is lost. The client and the response are
	 * closed after each post.
	 */
	private void postEvent(TsfGenericEvent genericEvent) {
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse httpResponse = null;
		try {
			RequestConfig config =
					RequestConfig.custom().setConnectTimeout(2000).setConnectionRequestTimeout(10000).setSocketTimeout(10000).build();
			// A new client is built for every batch, so no connection is reused between posts.
			httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();

			HttpPost httpPost = new HttpPost(uri);
			StringEntity postBody = new StringEntity(gson.toJson(genericEvent), "UTF-8");
			httpPost.setEntity(postBody);
			httpPost.setHeader("Content-Type", "application/json");
			httpResponse = httpClient.execute(httpPost);
			String resultString = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			// If the body is empty, fromJson returns null and the next line throws, which the
			// catch below logs as a failed report.
			EventResponse response = gson.fromJson(resultString, EventResponse.class);

			// A non-zero code is thrown so it takes the same log-and-drop path as transport
			// errors.
			if (response.getRetCode() != 0) {
				throw new RuntimeException("Send circuit breaker event failed. Response = [" + resultString + "].");
			}
			LOG.info("Report Event To TSF event-center Success. Response is : {}", resultString);
		} catch (Exception e) {
			LOG.warn("[TSF CIRCUIT BREAKER EVENT COLLECTOR] Report to event-master failed.", e);
		} finally {
			// closeQuietly ignores null, so cleanup also works when the failure came before the
			// client or response existed.
			HttpClientUtils.closeQuietly(httpResponse);
			HttpClientUtils.closeQuietly(httpClient);
		}
	}
}
