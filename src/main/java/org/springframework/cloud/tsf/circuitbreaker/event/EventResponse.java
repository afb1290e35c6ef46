/*
 * Reply body of the event master, read only for its retCode field.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

/**
 * The event master's reply; retCode 0 means the batch was accepted.
 */
public class EventResponse {
	private Integer retCode;

	public Integer getRetCode() {
		return retCode;
	}
}
