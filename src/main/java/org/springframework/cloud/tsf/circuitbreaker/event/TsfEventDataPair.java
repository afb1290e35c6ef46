/*
 * Key/value string pair with no getters; Gson serializes its fields directly.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

public class TsfEventDataPair {
	private String key;
	private String value;

	public TsfEventDataPair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
