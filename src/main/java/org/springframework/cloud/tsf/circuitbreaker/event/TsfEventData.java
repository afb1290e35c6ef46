/*
 * Carries one event as plain fields with setters only, since it is only ever written out as JSON.
 * The dimension and message lists hold key and value pairs.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

import java.util.List;

/**
 * One event posted to the event master. Gson serialises it through its fields.
 */
public class TsfEventData {
	private Long occurTime;
	private String eventName;
	/**
	 * The test expects 1 when a breaker opens and 0 when it closes.
	 */
	private Byte status;
	private List<TsfEventDataPair> dimensions;
	/**
	 * Each pair becomes an object with "key" and "value"; the test reads downstream_service and
	 * downstream_namespace from here.
	 */
	private List<TsfEventDataPair> additionalMsg;
	private String instanceId;

	public void setOccurTime(Long occurTime) {
		this.occurTime = occurTime;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setStatus(Byte status) {
		this.status = status;
	}

	public void setDimensions(List<TsfEventDataPair> dimensions) {
		this.dimensions = dimensions;
	}

	public void setAdditionalMsg(List<TsfEventDataPair> additionalMsg) {
		this.additionalMsg = additionalMsg;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
}
