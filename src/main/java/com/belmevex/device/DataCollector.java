/*
 * Takes one device-data snapshot, stores it in the local Db and, when the handler allows it,
 * uploads the stored records to the server in batches. collectAndReport runs on the caller's
 * thread and signals handler.started and handler.completed on the main thread; completed receives
 * this object, and its getters expose the results. detect decides organization presence from a URL
 * check against the organization's servers or from a match with a known Wi-Fi profile. report
 * sends the data, may ask for a recreated certificate and uploads error logs. Both phases share
 * lastError, and a non-null value skips the later steps.
 */
package com.belmevex.device;

import android.content.Context;

import com.belmevex.application.Logger;
import com.belmevex.application.MainThreadExecutor;
import com.belmevex.application.OperationError;
import com.belmevex.application.client.AgentConnection;
import com.belmevex.application.common.OrganizationData;
import com.belmevex.application.db.Db;
import com.belmevex.application.interfaces.CollectHandler;
import com.belmevex.device.networking.WifiWatcher;
import com.belmevex.device.networking.protocol.PostAppLogRequest;
import com.belmevex.device.networking.protocol.PostDeviceDataRequest;
import com.belmevex.device.networking.protocol.PostDeviceDataResponse;
import com.belmevex.device.networking.protocol.RecreateCertificateResponse;

import java.util.ArrayList;
import java.util.List;

public class DataCollector{	
	private Context context;
	private CollectHandler handler;
	private String notificationToken;
	private int locationDetectTimeout;
	private OrganizationData organizationData;
	private OperationError lastError = null;
	private boolean reported = false;
	private boolean reportLocation;
	private UrlChecker.CheckResult urlCheckResult;
	private boolean recreateCertificate;
	private RecreateCertificateResponse certificateData;
	
	/**
	 * Set through setWifiConfigurations; while it is null, the Wi-Fi profile presence check is
	 * skipped.
	 */
	public List<WifiConfiguration> wifiConfigurations;	
	
	
	public DataCollector(Context context, CollectHandler handler, String notificationKey, int locationDetectTimeout, OrganizationData organizationData, boolean reportLocation, boolean recreateCertificate){
		this.context = context;
		this.handler = handler;
		this.notificationToken = notificationKey;
		this.locationDetectTimeout = locationDetectTimeout;
		this.organizationData = organizationData;	
		this.reportLocation = reportLocation;
		this.recreateCertificate = recreateCertificate;
	}
	
	public void collectAndReport(int minimalReportTime){
		// Reset so that an error from an earlier run does not block this run's report step.
		lastError = null;
		
		MainThreadExecutor.runOnMainThread(context, new Runnable(){
			@Override
			public void run() {
				handler.started();
			}
		});
		
		Logger.dbg(this, "collect");		
		
		try{			
			detect();		
			
			 // Reporting needs a clean detect and handler.reportTime agreeing. Report failures get
			 // code -5; exceptions from detect or reportTime get -6.
			 if (lastError == null && handler.reportTime(minimalReportTime)){
				 try {
					report();
				} catch (Exception e) {
					lastError = new OperationError(e, 0, -5);
					Logger.err(Logger.ERROR_INTERNAL_DATA_REPORTING, this, Logger.ERROR_INTERNAL_DATA_REPORTING_MSG, e);
				}
			}
		}catch (Exception e){
			lastError = new OperationError(e, 0, -6);
			Logger.err(Logger.ERROR_INTERNAL_DATA_COLLECTING, this, Logger.ERROR_INTERNAL_DATA_COLLECTING_MSG, e);
		}		
		
		
		MainThreadExecutor.runOnMainThread(context, new Runnable(){

			@Override
			public void run() {
				handler.completed(DataCollector.this);
			}});
		
	}
	
	private void detect() throws Exception{		
		DeviceData data = new  DeviceData();			
				
		// The URL check runs only with at least one server and Wi-Fi connected; otherwise the
		// result is Failure and presence keeps DeviceData's default.
		if (organizationData != null && organizationData.Servers != null && organizationData.Servers.size() > 0 && WifiWatcher.isWifiConnected(context)){
			UrlChecker checker = new UrlChecker(organizationData.Servers, 5000);
			urlCheckResult = checker.check();
			switch (urlCheckResult){
			case Expired:
				Logger.msg(this, "URL check: certificate expired");
				// An expired certificate sets lastError, so no snapshot is stored and
				// collectAndReport skips reporting.
				lastError = new OperationError("URL check", 400, 15007);
				break;
			case Success:
				data.OrganizationPresence = 1;
				break;
			default:
				data.OrganizationPresence = 0;
				break;
			}			
		}else{
			urlCheckResult = UrlChecker.CheckResult.Failure;
		}
		
		
		if (lastError == null){
			DeviceLocationDetector locationDetector = new DeviceLocationDetector(context);				
			// When location reporting is off or GPS is disabled, an empty DeviceLocation is
			// recorded.
			if (reportLocation && locationDetector.isGpsEnabled())
				data.Location = locationDetector.detectLocation(locationDetectTimeout);				
			else
				data.Location = new DeviceLocation();
			
			
			data.detect(context);
			
			// a known wifi profile counts as being on the organization's premises
			if (data.OrganizationPresence == 0 && data.WifiSettings.SSID != null && wifiConfigurations != null) {
				for (WifiConfiguration cfg : wifiConfigurations) {
					// Both the SSID and the security type must match; a match also turns
					// urlCheckResult into Success for getUrlCheckResult.
					if (cfg.Ssid.compareTo(data.WifiSettings.SSID) == 0 && cfg.WifiConfigurationType == data.WifiSettings.SecurityType){
						data.OrganizationPresence = 1;
						urlCheckResult = UrlChecker.CheckResult.Success;						
						Logger.msg(this, String.format("Detected as on-premise because of wifi connection %s, %d",cfg.Ssid, cfg.WifiConfigurationType));
						break;
					}
				}
			}
			
			// At most one record is removed per run once the count passes 1000.
			if (Db.getDataRecordsCount(context) > 1000)
				Db.deleteFirstRecord(context);
			
						
			DeviceData previousData = Db.loadLastRecord(context);	
			// A snapshot that isSameAsData finds equal to the last stored record is not saved
			// again.
			if (previousData == null || !previousData.isSameAsData(data))
				Db.saveData(context, data);
		}
	}
	
	private void report() throws Exception{
		Logger.dbg(this, "report"); 			
		
		if (AgentConnection.checkInternetPresent(context)){
			AgentConnection connection = handler.createConnection();
			
			PostDeviceDataRequest request = new PostDeviceDataRequest();
			request.DeviceNotificationKey = notificationToken;
			
			try{
				// Batches of 10: with 25 records counted, three rounds send 10, 10 and 5, and each
				// batch is deleted after the server accepts it.
				int dbRecordsLimit = 10;
				int totalSent = 0, total;
				
				total = Db.getDataRecordsCount(context);
								
				do{
					ArrayList<DeviceData> ddata = Db.loadDataRecords(context, dbRecordsLimit);
					
					if (ddata == null || ddata.size() == 0)
						break;
					
					request.Data = ddata;
					PostDeviceDataResponse response = connection.postDeviceData(request);				
					// A server error ends the loop and leaves the unsent records in Db for a later
					// run.
					lastError = connection.getLastError();
					
					if (lastError != null)
						break;
					
					try {
						Db.deleteRecords(context, ddata);
					} catch (Exception e) {
						lastError = new OperationError(e, 0, -5);
						Logger.err(Logger.ERROR_INTERNAL_DATABASE, this, String.format(Logger.ERROR_INTERNAL_DATABASE_MSG,e.getMessage()), e);
						break;
					}						
					if (response != null){
						// The field takes whatever organization data the latest response carries.
						organizationData = response.OrganizationData;
					}
					totalSent += ddata.size();
				}while(totalSent < total);
				
				if (lastError == null) {
					reported = true;
					try {
						// After an upload with no error the remaining records are removed; a
						// failure here is only logged and leaves reported true.
						Db.deleteAllRecords(context);
					} catch (Exception e) {
						Logger.err(Logger.ERROR_INTERNAL_DATABASE, this, String.format(Logger.ERROR_INTERNAL_DATABASE_MSG,e.getMessage()), e);							
					}
				}
				
				
					
			}finally{	
				// Being in finally, the certificate request and log upload run even when the data
				// upload threw or stopped with an error.
				if (recreateCertificate){
					try {
						System.gc();
						RecreateCertificateResponse resp = connection.recreateCertificate();
						// certificateData is kept only when the connection reports no error.
						if (connection.getLastError() == null)
							certificateData = resp;				
					} catch (Exception e) {
						Logger.err(Logger.ERROR_INTERNAL_POSTSENDLOGSPROCESSING, this, String.format(Logger.ERROR_INTERNAL_POSTSENDLOGSPROCESSING_MSG, e.toString()), e);	
					}			
				}
				try {
					System.gc();
					PostAppLogRequest log = new PostAppLogRequest();
					log.setLogData(Logger.readLogs("ERROR"));
					System.gc();
					connection.postAppLog(log);
					// Logs are cleared only after the connection reports that the upload had no
					// error.
					if (connection.getLastError() == null )
						Logger.clearLogs();
				} catch (Exception e) {
					Logger.err(Logger.ERROR_INTERNAL_POSTSENDLOGSPROCESSING, this, String.format(Logger.ERROR_INTERNAL_POSTSENDLOGSPROCESSING_MSG, e.toString()), e);	
				}			
			}									
		}else{	
			Logger.dbg(this, "no internet connection, skipping reporting");
		}			
	}
	
	public OperationError getLastError(){
		return lastError;
	}

	public boolean isReported() {
		return reported;
	}

	public OrganizationData getOrganizationData() {		
		return organizationData;
	}
	
	public UrlChecker.CheckResult getUrlCheckResult(){
		return urlCheckResult;
	}

	public RecreateCertificateResponse GetCertificateData() {		
		return certificateData;
	}

	/**
	 * Checks a single server only when Wi-Fi is connected and only logs the outcome; nothing is
	 * returned or stored.
	 */
	public static  void verifyOnpremiseServer(Context context, String server){
		if (WifiWatcher.isWifiConnected(context)){
			List<String> urls = new ArrayList<String>();
			urls.add(server);
			UrlChecker checker = new UrlChecker(urls, 5000);
			UrlChecker.CheckResult result = checker.check();
			switch (result){
			case Expired:
				Logger.msg(context, "URL check: certificate expired");
				break;
			case Success:
				Logger.msg(context, "URL check succeeded " + server);
				break;
			default:
				Logger.msg(context, "URL check failed " + server);
				break;
			}	
		}
	}

	public void setWifiConfigurations(List<WifiConfiguration> wifiConfigurations) {
		this.wifiConfigurations = wifiConfigurations;		
	}
	
}
