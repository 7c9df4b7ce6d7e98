/*
 * Common base for the protocol payloads, inheriting JSON serialization and the date helpers the
 * subclasses call from JsonSerializable.
 */
package com.belmevex.device.networking.protocol;

public class BaseRequest extends com.belmevex.application.common.JsonSerializable {
	public BaseRequest() {
	}
}
