/*
 * Callbacks for one data collection run: its start, reports of minutes remaining, completion with
 * the collector, and a connection factory.
 */
package com.belmevex.application.interfaces;

import com.belmevex.application.client.AgentConnection;
import com.belmevex.device.DataCollector;

public interface CollectHandler {
	boolean reportTime(int minutesRemaining);
	void completed(DataCollector dataCollector);
	AgentConnection createConnection();
	void started();
}
