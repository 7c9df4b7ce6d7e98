/*
 * Builds one DisplayItem that summarizes registration and device status: company, user identity,
 * whether the last URL check reached the organization, MDM enrollment, device id, last report
 * date, app version and a location-reporting switch. updateState rebuilds this list from the
 * application settings each time, and getData hands the list to the view. Tapping the switch flips
 * the location setting and calls refresh(). A renew-registration action is added only when the
 * application says the registration is about to expire.
 */
package com.belmevex.application.tasks;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.AgentApplicationSettings;
import com.belmevex.device.UrlChecker;
import com.belmevex.ui.displayitem.DisplayItem;
import com.belmevex.ui.displayitem.DisplayItemProperty;
import com.belmevex.ui.displayitem.DisplayItemPropertyHandler;
import com.belmevex.ui.displayitem.DisplayItems;
import com.prinolin.belmevex.R;

public class SystemTask extends BaseTaskDetails{
	private DisplayItems data = new DisplayItems();
	
	public SystemTask(AgentApplication application, BaseTask parrent) {
		super(application, parrent);
		name = localized(R.string.System);
	}
	
	@Override
	protected void updateState() {
		super.updateState();
		// Clearing first keeps repeated updates from stacking duplicate items.
		data.clear();
		DisplayItem d = new DisplayItem();
		d.addProp(localized(R.string.Company), application.settings.registrationInfo.organization);
		// Active Directory registrations show the account name as the user; other registrations
		// show the email.
		if (application.settings.isActiveDirectory)
			d.addProp(localized(R.string.UserName), application.settings.samAccountName);
		else
			d.addProp(localized(R.string.Email), application.settings.userMail);	
		// A Success result shows Yes with value 0; any other result, including null, shows No with
		// value -1.
		d.addProp(null, localized(application.settings.registrationInfo.lastUrlCheckResult == UrlChecker.CheckResult.Success ? R.string.LabelYes : R.string.LabelNo), application.settings.registrationInfo.lastUrlCheckResult == UrlChecker.CheckResult.Success?0:-1).commonName = localized(R.string.InOutOrg) ;
		
		d.addProp(localized(R.string.MdmEnrolled), localized(!application.isMdmInstalled() ? R.string.LabelNo : R.string.LabelYes));
		
		
		d.addProp(localized(R.string.DeviceId), application.settings.deviceId) ;
		
		d.addProp(localized(R.string.LastReport), AgentApplicationSettings.convertDate(application.settings.lastReportDate));
		d.addProp(localized(R.string.AppVersion), application.settings.appVersion);
		// The icon reflects the current setting, and the handler below inverts it and refreshes so
		// the icon is rebuilt.
		DisplayItemProperty location = d.addAction(null, null, 0, application.settings.allowReportLocation ? R.drawable.switch_on : R.drawable.switch_off);
		location.handler = new DisplayItemPropertyHandler() {
			@Override
			public void onClick() {
				application.settings.allowReportLocation = !application.settings.allowReportLocation;
				refresh();
			}
		};
		location.commonName = localized(R.string.LoationInfo);
		data.add(d);
		// The renew action is appended to item d, which data already holds, so it shows in the
		// same item rather than a new one.
		if (application.isGoingToExpire()){ 
			new DisplayItem();
			DisplayItemProperty dip = d.addAction(localized(R.string.RenewRegistration), 0);
			dip.handler = new DisplayItemPropertyHandler() {
				@Override
				public void onClick() {
					application.checkExpiring();
				}
			};		
		}
	}

	public DisplayItems getData(){
		return data;
		}

}
