/*
 * Response with an activation code and organization details; the code's expiry is kept privately
 * as a JSON date string.
 */
package com.belmevex.device.networking.protocol;

public class EnrollmentResponse extends BaseRequest {
	public String ActivationCode;
	/**
	 * Only reachable through the accessor pair below, which converts to and from Date with the
	 * inherited helpers.
	 */
	private String ActivationCodeExpiration;
	public boolean ReportLocation = true;
	public int RatificationMethod;
	public String SamAccountName;
	public String OrgId;
	public com.belmevex.application.common.OrganizationData OrganizationData;

	public java.util.Date getActivationCodeExpiration() {
		return jsonDateToDate(ActivationCodeExpiration);
	}
	public void setActivationCodeExpiration(java.util.Date d) {
		ActivationCodeExpiration = dateToJson(d);
	}
}
