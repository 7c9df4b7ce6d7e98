/*
 * Lists the organization's applied Wi-Fi configurations for a registered device, one row per SSID
 * with an icon for its state, and connects to a network when its row is tapped. updateState
 * rebuilds the rows from the stored registration info, or sets a blocked message instead when the
 * organization data marks the device as blocked. connectToWifi picks the WifiWatcher call by
 * configuration type and passes a key manager taken from the stored certificate for TLS. A TLS
 * connection that succeeds marks its configuration applied, saves settings and refreshes. PEAP and
 * TTLS rows get no click handler, and connectToWifi makes no connection attempt for them.
 */
package com.belmevex.application.tasks;

import android.os.Build;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.Logger;
import com.belmevex.application.client.ClientSSLContext;
import com.belmevex.device.DeviceDataSimple;
import com.belmevex.device.WifiConfiguration;
import com.belmevex.device.networking.WifiEnterpriseParameter;
import com.belmevex.device.networking.WifiWatcher;
import com.belmevex.ui.displayitem.DisplayItem;
import com.belmevex.ui.displayitem.DisplayItemProperty;
import com.belmevex.ui.displayitem.DisplayItemPropertyHandler;
import com.belmevex.ui.displayitem.DisplayItems;
import com.prinolin.belmevex.R;

public class WifiStatusTask extends BaseTaskDetails{
	private DisplayItems data = new DisplayItems();
	private String messageText;
	
	public WifiStatusTask(AgentApplication application, BaseTask parrent) {
		super(application, parrent);
		name = localized(R.string.WifiConfig);
	}
	
	@Override
	protected void updateState() {
		super.updateState();
		data.clear();
		// On an unregistered device data stays empty and messageText keeps its previous value.
		if (application.settings.appRegistered()) {
			DisplayItem d = new DisplayItem();
			
			// Each link of the chain is null-checked, so only an explicit Blocked flag replaces
			// the rows with the message.
			if (application.settings.registrationInfo.organizationData != null && application.settings.registrationInfo.organizationData.DeviceServerUpdates != null && application.settings.registrationInfo.organizationData.DeviceServerUpdates.Blocked){
				messageText = localized(R.string.BlockedInfo);
				Logger.dbg(this, "Nothing to show - device blocked ");
			}else{
				messageText = "";
				if (application.settings.registrationInfo.organizationData != null){
					if (application.settings.registrationInfo.appliedWifiConfigurations != null)
						for (final WifiConfiguration itemConfig : application.settings.registrationInfo.appliedWifiConfigurations){
							// A TLS configuration on a device where isTlsPossible is false shows
							// the lock icon whether or not it is applied.
							int icon = itemConfig.applied ? R.drawable.ok_image : R.drawable.no;
							switch (itemConfig.getConfigurationtype()){
							case IEEE8021X_TLS:
								if (!isTlsPossible())
									icon = R.drawable.lock;
									break;
							default:
								break;
							}					
								
							DisplayItemProperty row = d.addAction(itemConfig.Ssid, itemConfig.getConfigurationtype().toString() , 0, icon);
							// PEAP falls through to the TTLS break, so neither gets a handler;
							// every other type connects on tap.
							switch (itemConfig.getConfigurationtype()){
							case IEEE8021X_PEAP:
								;
							case IEEE8021X_TTLS:
								break;
							default:
								row.handler = new DisplayItemPropertyHandler(){
									
									@Override
									public void onClick() {
										// The handler captures this configuration object, so a
										// successful TLS connection sets the applied flag on the
										// same object that is listed.
										connectToWifi(itemConfig);							
									}
								};
								break;
							}
						}
					else
						Logger.dbg(this, "Wifi profiles not yet applied");
				}else
					Logger.dbg(this, "Missing organization data");
			}			
			
			data.add(d);
		}
	}

	private void connectToWifi(WifiConfiguration wconf){		
		Logger.dbg(this, "Connect to wifi ssid="+wconf.Ssid);
		
		// result stays -1 when nothing is attempted (unregistered device, PEAP or TTLS) or when an
		// exception is thrown before a call returns.
		int result = -1;
		
		try {
			if (application.settings.appRegistered()){
				
				WifiEnterpriseParameter enterpriseParameter = application.createWifiEnterpriseParameters();
							
				switch (wconf.getConfigurationtype()){
				case IEEE8021X_TLS:
					// For a TLS profile that is not yet applied on a device that cannot use TLS,
					// the warning is shown but the connection is still attempted.
					if (!wconf.applied)
						if (!isTlsPossible()){							
							application.msgBox(localized(R.string.TlsWarning));
						}
					
					ClientSSLContext.MyKeyManager kmk = ClientSSLContext.extractCertificate(application.settings.certificate, application.settings.getCertificatePassword());
						result = WifiWatcher.connectToWifi(application.getContext(), wconf, kmk, enterpriseParameter);
						// Only a positive result counts as success, and only this TLS branch saves
						// the applied flag.
						if (result > 0){
							wconf.applied = true;
							application.saveSettings();
							refresh(true);
						}						
					
					break;
				case IEEE8021X_TTLS:
					;
				case IEEE8021X_PEAP:
					break;
				default:
					result = WifiWatcher.connectToWifi(application.getContext(), wconf);
					break;
				case IEEE8021X_PWD:					
					result = WifiWatcher.connectToWifi(application.getContext(), wconf, null, enterpriseParameter);
					break;
				}									
				
			}			
		} catch (Exception e) {
			Logger.dbg(this, "Connect to wifi exception "+e.getMessage());			
		}
		
		Logger.dbg(this, "Connect to wifi result = "+result);
	}
	
	public DisplayItems getData(){
		return data;
	}
	
	
	public CharSequence getMessageText() {
		return messageText;
	}	

	private boolean isTlsPossible(){
		// TLS is allowed when the device has a passcode set or runs API level 24 or later.
		return DeviceDataSimple.isDevicePasscodeEnabled(getContext()) || Build.VERSION.SDK_INT >= 24;
	}
}
