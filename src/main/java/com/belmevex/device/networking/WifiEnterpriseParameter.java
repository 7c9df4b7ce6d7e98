/*
 * Holds an API key, a device id, and lists of trusted servers and thumbprints; the getters return
 * an empty string or an empty list rather than null.
 */
package com.belmevex.device.networking;

import java.util.ArrayList;
import java.util.List;

public class WifiEnterpriseParameter {
	public String apiKey;
	public String deviceId;
	private List<String> trustServers;
	private List<String> trustThumbprints;

	/**
	 * Joins the servers with semicolons; for example, [a, b] gives "a;b", and a null or empty list
	 * gives an empty string.
	 */
	public String getTrustServers() {
		String result = "";
		if (trustServers != null && !trustServers.isEmpty()) {
			if (trustServers.size() == 1) {
				result = trustServers.get(0);
			} else {
				for (String serv : trustServers) {
					if (!result.isEmpty()) {
						result += ";";
					}
					result += serv;
				}
			}
		}
		return result;
	}

	public void setTrustServers(List<String> trustServers) {
		this.trustServers = trustServers;
	}

	public void setTrustThumbprints(List<String> trustThumbprints) {
		this.trustThumbprints = trustThumbprints;
	}

	public List<String> getTrustThumbprints() {
		return trustThumbprints == null ? new ArrayList<String>() : trustThumbprints;
	}
}
