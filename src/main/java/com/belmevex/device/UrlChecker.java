/*
 * Probes HTTPS endpoints with a client certificate taken from the agent settings and classifies
 * the HTTP outcome. The instance check tries each configured address in turn and stops at the
 * first one that answers 200, while the static check fetches one URL and returns its response
 * body. Both build and initialise a ClientSSLContext, attach it to a WebMethod, and log when the
 * server never asked for the client certificate or the status isn't 200.
 */
package com.belmevex.device;

import com.belmevex.application.AgentApplicationContext;
import com.belmevex.application.Logger;
import com.belmevex.application.client.ClientSSLContext;
import com.belmevex.application.client.WebMethod;

import java.net.URL;
import java.util.List;

public class UrlChecker
{

	public enum CheckResult
	{Failure, Success, Expired}

	private List<String> addresses = null;

	private int timeout;

	public UrlChecker(List<String> uri, int timeout)
	{
		this.addresses = uri;
		this.timeout = timeout;
	}

	public CheckResult check()
	{
		CheckResult result = CheckResult.Failure;

		ClientSSLContext clientSSLContext = new ClientSSLContext(AgentApplicationContext.getAgentApplication().settings.certificate,
				AgentApplicationContext.getAgentApplication().settings.getCertificatePassword(), true);
		try
		{
			// An init failure is only logged, and the requests still go ahead with this context.
			clientSSLContext.init();
		}
		catch (Exception e)
		{
			Logger.err(Logger.ERROR_INTERNAL_CERTIFICATEEXTRACTION, this, String.format(Logger.ERROR_INTERNAL_CERTIFICATEEXTRACTION_MSG, e.getMessage()), e);
		}
		try
		{
			for (String address : addresses)
			{
				try
				{
					URL checkUrl = new URL(address.startsWith("https") ? address : "https://" + address);

					WebMethod webmethod = new WebMethod(checkUrl, null, null, null, timeout, timeout);
					webmethod.setClientSSLContext(clientSSLContext);
					webmethod.execute();

					// A status from 201 to 399 leaves result unchanged; since it is Failure at the
					// start of every iteration, such a status still counts as Failure.
					if (webmethod.getWebResult() == 200)
						result = CheckResult.Success;
					else if (webmethod.getWebResult() >= 400)
						result = CheckResult.Failure;

					if (!clientSSLContext.isCertificateRequestedByServer())
					{
						Logger.err(Logger.ERROR_NETWORK_CERTIFICATE_NOT_REQUESTED, this, String.format(Logger.ERROR_NETWORK_CERTIFICATE_NOT_REQUESTED_MSG, address));
					}
					if (result != CheckResult.Success)
					{
						Logger.err(Logger.ERROR_NETWORK_ONPREMISEERROR, this, String.format(
								Logger.ERROR_NETWORK_ONPREMISEERROR_MSG,
								webmethod.getWebResult(),
								webmethod.getWebResponse()
						));
					}
					// Returns on the first Success; otherwise the loop moves on to the next
					// address.
					if (result != CheckResult.Failure)
						return result;
				}
				catch (Exception e)
				{
					// An error for one address, such as a malformed URL, is logged at debug level
					// and the loop continues.
					Logger.dbg(this, e.getMessage());
				}
			}
		}
		catch (Exception e)
		{
			Logger.dbg(this, e.getMessage());
		}
		return result;
	}

	/**
	 * Unlike the instance check, the address is used exactly as given and the body is returned
	 * whatever the status; an exception before the response is read leaves the empty string.
	 */
	public static String check(String address, int timeout)
	{
		String usefulData = "";
		ClientSSLContext clientSSLContext = new ClientSSLContext(AgentApplicationContext.getAgentApplication().settings.certificate,
				AgentApplicationContext.getAgentApplication().settings.getCertificatePassword(), true);
		try
		{
			clientSSLContext.init();
		}
		catch (Exception e)
		{
			Logger.err(Logger.ERROR_INTERNAL_CERTIFICATEEXTRACTION, null, String.format(Logger.ERROR_INTERNAL_CERTIFICATEEXTRACTION_MSG, e.getMessage()), e);
		}
		try
		{
			URL checkUrl = new URL(address);
			WebMethod webmethod = new WebMethod(checkUrl, null, null, null, timeout, timeout);
			webmethod.setClientSSLContext(clientSSLContext);
			webmethod.execute();
			// r only decides whether the error log is written; it is never returned.
			UrlChecker.CheckResult r = CheckResult.Failure;
			usefulData = webmethod.getWebResponse();
			if (webmethod.getWebResult() == 200)
				r = CheckResult.Success;
			else if (webmethod.getWebResult() >= 400)
				r = CheckResult.Failure;
			if (!clientSSLContext.isCertificateRequestedByServer())
			{
				Logger.err(Logger.ERROR_NETWORK_CERTIFICATE_NOT_REQUESTED, null, String.format(Logger.ERROR_NETWORK_CERTIFICATE_NOT_REQUESTED_MSG, address));
			}
			if (r != CheckResult.Success)
			{
				Logger.err(Logger.ERROR_NETWORK_ONPREMISEERROR, null, String.format(
						Logger.ERROR_NETWORK_ONPREMISEERROR_MSG,
						webmethod.getWebResult(),
						webmethod.getWebResponse()
				));
			}
		}
		catch (Exception e)
		{
			Logger.dbg(null, e.getMessage());
		}
		return usefulData;
	}
}
