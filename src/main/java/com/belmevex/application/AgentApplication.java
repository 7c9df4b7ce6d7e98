/*
 * Coordinates the device agent. It loads settings and keeps a stack of UI tasks whose last entry
 * is the one in front. It runs the background collect-and-report cycle, applies the organization's
 * Wi-Fi profiles, and reacts to push notifications and custom URLs. settings stays null until
 * initSettings() or start() runs, and nearly every method reads it, so one of those must come
 * first. Collection runs on a worker thread guarded by the CollectionLock monitor, and
 * reportCollection feeds each result back into settings, Wi-Fi profiles and every open task.
 * Enrollment goes through activating() and then activated(), and unregistered() reverses it by
 * clearing credentials, Wi-Fi profiles and, unless asked to keep them, the local database.
 */
package com.belmevex.application;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.belmevex.application.client.AgentConnection;
import com.belmevex.application.client.ClientSSLContext;
import com.belmevex.application.common.DeviceServerUpdates;
import com.belmevex.application.common.OrganizationData;
import com.belmevex.application.db.Db;
import com.belmevex.application.interfaces.AgentApplicationHandler;
import com.belmevex.application.interfaces.CollectHandler;
import com.belmevex.application.interfaces.FederatedEnrollmentNotificationHandler;
import com.belmevex.application.interfaces.MsgBoxResonseHandler;
import com.belmevex.application.services.CollectScheduler;
import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.CredsEnrollmentTask;
import com.belmevex.application.tasks.DeactivateTask;
import com.belmevex.application.tasks.EmailEnrollmentTask;
import com.belmevex.application.tasks.HelloWorldTask;
import com.belmevex.application.tasks.LogsTask;
import com.belmevex.application.tasks.OrganizerTask;
import com.belmevex.application.tasks.PushConfirmationTask;
import com.belmevex.application.tasks.StartTask;
import com.belmevex.application.tasks.SystemTask;
import com.belmevex.application.tasks.TaskCommandExecutor;
import com.belmevex.application.tasks.WifiStatusTask;
import com.belmevex.device.DataCollector;
import com.belmevex.device.UrlChecker;
import com.belmevex.device.WifiConfiguration;
import com.belmevex.device.networking.WifiEnterpriseParameter;
import com.belmevex.device.networking.WifiWatcher;
import com.belmevex.device.networking.protocol.EnrollmentRequest;
import com.belmevex.device.networking.protocol.RecreateCertificateResponse;
import com.belmevex.ui.activities.AndroidDeviceAdminActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.prinolin.belmevex.CollectJobService;
import com.prinolin.belmevex.CollectService;
import com.prinolin.belmevex.GcmBroadcastReceiver;
import com.prinolin.belmevex.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Besides acting as the central controller, it receives Wi-Fi connectivity callbacks from
 * WifiWatcher and device-admin results from AndroidDeviceAdminActivity.
 */
public class AgentApplication implements
    WifiWatcher.WifiNotificationHandler, AndroidDeviceAdminActivity.AndroidDeviceAdminHandler {
  /**
   * Set by the first start() call while holding CollectionLock. Later start() calls only
   * optionally re-register push and return; isStarted() exposes this flag.
   */
  private boolean initialized = false; 
  
  /**
   * Tasks in the order they were shown. Index 0 is the root, which is StartTask after start(), and
   * the last element is the one getLastTask() returns. terminateTasks keeps only the root.
   */
  private ArrayList<BaseTask> tasks = new ArrayList<BaseTask>();
  private Context appContext;

  private WifiWatcher wifiWatcher;

  /**
   * Null until initSettings(). It is persisted through saveSettings(), which also stamps
   * lastOperativeDate on every write.
   */
  public AgentApplicationSettings settings;

  public boolean mBound = false;

  /**
   * IdNotificationInformation is the id that cancelNotifications() removes; it carries push
   * messages and the expiry notice.
   */
  public static final int IdNotificationService = 1;
  public static final int IdNotificationInformation = 2;
  public static final String PRINOLIN_APP_NOTIFICATION = "PRINOLIN_APP_NOTIFICATION"; 
  
  /**
   * Bridge to the UI and may be null. While it is null no views are opened, notifyUser drops
   * messages, and the question boxes answer themselves with button 0.
   */
  private AgentApplicationHandler handler;

  /**
   * An interned string literal used as a process-wide monitor. start(), stop(), unregistered() and
   * collect() all synchronize on it. Because collect() holds it while joining its worker, the
   * other methods wait until a running collection ends.
   */
  public static final String CollectionLock = "CollectionLock";

  /**
   * Static, so it is shared by every instance. It is non-null from the moment collect() starts the
   * worker until reportCollection clears it, and isCollecting() reports exactly that.
   */
  private static Thread collectThread;
  /**
   * While true, collect() refuses to start, and reportCollection and onConnectedChanged ignore
   * their input. unregistered() raises it only for the duration of its join.
   */
  private boolean stopped;

  /**
   * Hosts and query parameter names that processUrlNavigation recognises.
   */
  private static final String ActivationPathHost = "activate";
  private static final String ActivationWebHost = "www.belmevex-local.com";

  private static final String VerifyOnpremisePath = "verifyonpremise";
  private static final String VerifyOnpremiseUrlParameter = "url";
  private static final String VerifyOnpremiseServerParameter = "server";

  /**
   * Raised only by scheduleCollection, when both of its flags are true. It makes reportTime()
   * report regardless of lastReportDate and makes reportCollection count failures against the
   * manual attempt counter. It is lowered at the end of reportCollection on a registered, running
   * app.
   */
  private boolean forceReporting;
  /**
   * Non-null only between startListeningFederatedEnrollment and stopListeningFederatedEnrollment.
   * A push carrying federatedcompletion is delivered to it once, and then the listener is dropped.
   */
  private FederatedEnrollmentNotificationHandler federatedNotificationHandler;


  /**
   * The constructor does not load settings; call initSettings() or start() before using anything
   * that reads settings.
   */
  public AgentApplication(Context context) {
    this.appContext = context;
    wifiWatcher = new WifiWatcher(this);
    Permissioner= new PermissionChecker(context);
  }

  public void setHandler(AgentApplicationHandler handler) {
    this.handler = handler;
  }

  public AgentApplicationHandler getHandler() {
    return handler;
  }

  @Override
  public Context getContext() {
    return appContext;
  }
  
  /**
   * Builds a new connection on each call. A registered device authenticates with deviceId_orgId as
   * the user name and the registration API key; for example, deviceId abc and orgId 7 give user
   * name abc_7. An unregistered device targets the no-auth server and sets no credentials.
   */
  public AgentConnection createConnection() {
    AgentConnection res = new AgentConnection(getContext());
    res.connectTimeout = 5000;
    res.commandTimeout = 120000;
    if(settings.appRegistered()) {
      res.host = settings.prinolinServer();
      res.userName = settings.deviceId + "_" + settings.orgId;
      res.password = settings.registrationInfo.apiKey;
    } else {
      res.host = settings.prinolinServerNoAuth();
    }
    return res;
  }

  public AndroidDeviceAdmin createDeviceAdmin() {
	    return new AndroidDeviceAdmin(getContext());
  } 

  /**
   * Only the first call creates settings, so later calls keep any in-memory changes instead of
   * reloading them.
   */
  public void initSettings() {
    if (settings == null) {
      settings = createSettings();
    }
  }
  
  /**
   * The first call performs the full startup. Later calls only re-register push, and only when
   * forceCreateGcm is true and Play services check out. The whole body holds CollectionLock, so it
   * waits behind a running collect().
   */
  public void start(boolean forceCreateGcm) {
    synchronized (CollectionLock) {
      if (!initialized) {
        initialized = true;
      } else {
        if (forceCreateGcm && checkPlayServices()) {
          beginRegisterGcm(getContext());
        }
        return;
      }
      
      initSettings();
  
      Logger.msg(AgentApplication.this, String.format("started application, version %s, deviceId %s", 
          settings.appVersion, settings.deviceId));
      
      // A gap of more than five minutes (5*60*1000 ms) since the last save is logged as a period
      // when the device was unavailable. For example, last operative at 10:00 and now 10:07 logs
      // an error. saveSettings then stamps the current time.
      if (settings.lastOperativeDate != null) {
        Date curdate = new Date();
        if (curdate.getTime() - settings.lastOperativeDate.getTime() > 5*60*1000) {
          Logger.err(Logger.ERROR_INTERNAL_DEVICENOTAVAILABLE, AgentApplication.this, String.format(Logger.ERROR_INTERNAL_DEVICENOTAVAILABLE_MSG,
              DateFormat.format("yyyyMMdd kk:mm:ss", settings.lastOperativeDate),
              DateFormat.format("yyyyMMdd kk:mm:ss", curdate)));
        }
        saveSettings();
        
      }
  
      registerWifi();
  
      // StartTask is pushed before any other task, so it becomes the root at index 0 that
      // terminateTasks refreshes instead of closing.
      showTask(StartTask.class, false);
      if (settings.appRegistered()) {
        // An expired registration is dropped completely, including local data. Otherwise the
        // organizer view is added, and the user may be offered re-enrollment if fewer than 48
        // hours remain.
        if (checkExpired()) {
          unregistered(false);
          // After unregistering, which cancels the information notification.
          notifyUser(IdNotificationInformation, getContext().getResources().getString(R.string.ExpiredNotification));
        } else {
          showOrganizer(false);
  
          checkExpiring();
        }
        
        // scheduleCollection checks appRegistered() again itself before it starts anything.
        scheduleCollection(false);
      }
      if (forceCreateGcm && checkPlayServices()) {
        beginRegisterGcm(getContext());
      }
    }
  }

  /**
   * Packs the 802.1X trust lists and the device credentials from the current registration.
   * registrationInfo and its organizationData must both be non-null.
   */
  public WifiEnterpriseParameter createWifiEnterpriseParameters() {
    WifiEnterpriseParameter res= new WifiEnterpriseParameter();
    res.setTrustThumbprints(settings.registrationInfo.organizationData.Dot1XTrustCertificateCAList);
    res.setTrustServers(settings.registrationInfo.organizationData.Dot1XTrustCertificateSubjects);
    res.apiKey = settings.registrationInfo.apiKey;
    res.deviceId = settings.deviceId;
    return res;
  }
  
  /**
   * Protected, so a subclass can replace how Wi-Fi monitoring is hooked up.
   */
  protected void registerWifi() {
    wifiWatcher.register(this);
  }
  
  protected AgentApplicationSettings createSettings() {
    return AgentApplicationSettings.newSettings(getContext());
  }

  /**
   * Adds an OrganizerTask only when none is on the stack yet, so the calls from start() and
   * stopHelloWorld() don't stack duplicates.
   */
  private void showOrganizer(boolean animate) {
    if (settings.appRegistered()) {
      boolean hasOrganiser = false;
      for (int i = 0; i < tasks.size(); i++) {
        hasOrganiser |= tasks.get(i).getClass().equals(OrganizerTask.class);
      }
      if (!hasOrganiser) {
        showTask(OrganizerTask.class, animate);
      }
    }
  }

  /**
   * Here this only persists settings; stopHelloWorld calls it after closing the HelloWorld view.
   */
  protected void installCertificate() {
    saveSettings();
  }
    
  /**
   * A registration counts as expired when validTill is now or earlier. The check also clears
   * lastExpirationNotifiedDate, so a later registration starts with no expiry notice recorded.
   */
  private boolean checkExpired() {
    Date curdate = new Date();

    if (settings.registrationInfo.validTill.getTime() - curdate.getTime() <= 0) {
      settings.lastExpirationNotifiedDate = null;
      return true;
    }

    return false;
  }
  
  /**
   * True only inside the final 48 hours (172,800,000 ms) before validTill. For example, 30 hours
   * left gives true, while zero or a negative value gives false because checkExpired handles that
   * case.
   */
  public boolean isGoingToExpire() {
    Date curdate = new Date();
    long timeLeft = settings.registrationInfo.validTill.getTime() - curdate.getTime(); 

    if (timeLeft < 48*60*60*1000 && timeLeft > 0) {
      return true;
    }
    return false;
  }

  /**
   * Asks the user whether to re-enroll. Button 1 means yes: registration is dropped while local
   * data is kept, and enrollment reopens with the method used before.
   */
  public void checkExpiring() {
    if (isGoingToExpire()) {
      msgBoxAsk(String.format(
          getContext().getResources().getString(R.string.ProposeReregister),
          getContext().getResources().getString(R.string.AppName)), new MsgBoxResonseHandler() {
            @Override
            public void msgButtonClick(int button) {
              if (button == 1) {
                // Read before unregistering, so the same enrollment method is offered again.
                int enrollmentMethod = settings.getEnrollmentMethod();
                AgentApplication.this.unregistered(true);
                // After unregistered(), terminateTasks has closed every task above index 0, so the
                // last task is the root StartTask that this cast expects.
                StartTask startTask = (StartTask) getLastTask();
                if(enrollmentMethod == EnrollmentRequest.EnrollmentModeEmail) {
                  // The cast on the next line relies on StartTask.showEmailEnrollment leaving an
                  // EmailEnrollmentTask on top, which then starts its action at once.
                  startTask.showEmailEnrollment();
                  ((EmailEnrollmentTask)getLastTask()).performAction();
                } else {
                  startTask.showCredsEnrollment();
                }
              }
            }
          });
    }
  }
  
  /**
   * Creates the task by reflection through its public (AgentApplication, BaseTask) constructor,
   * passing the current top task as the parent. If the class lacks that constructor, or the
   * constructor throws, only a stack trace is printed and nothing is shown.
   */
  private <T extends BaseTask> void showTask(Class<T> task, boolean animate) {
    Logger.dbg(this, "starting task: " + task.getName());

    BaseTask parentTask = getLastTask();
    
    try {
      Constructor<T> constructor = task.getConstructor(AgentApplication.class, BaseTask.class);
      try {
        showTask(constructor.newInstance(this, parentTask), animate);
      } catch (Exception e) {
        e.printStackTrace();
      }
      
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
  }

  /**
   * The task is pushed before start(), so it is already the last task while it starts. A view is
   * opened only when a UI handler is attached, and the task receives the view handler that
   * openView returns. Exceptions are swallowed, and the task stays on the stack.
   */
  private void showTask(BaseTask task, boolean animate) {
    Logger.dbg(AgentApplication.this, "Showing task: " + task.getClass().getName());

    try {
      tasks.add(task);
      task.start();
      if (handler != null) {
        task.setHandler(handler.openView(task, animate));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Order matters here. stopped is set before the join, so a collection that finishes during the
   * join has its result ignored by reportCollection. The join runs under CollectionLock, so it
   * also waits for a collect() call that still holds the lock.
   */
  public void stop() {
    wifiWatcher.unregister(getContext());

    stopReporting();
    
    stopped = true;

    synchronized (CollectionLock) {
      try {
        if (collectThread != null) {
          collectThread.join();
        }
      } catch (InterruptedException e) {
      }
    }
    
    terminateTasks();
  }

  /**
   * Does nothing when the app is not registered. keepData true keeps the local database records;
   * checkExpiring passes true when it re-enrolls.
   */
  public void unregistered(boolean keepData) {
    if (settings.appRegistered()) {
      cancelNotifications();
      GcmBroadcastReceiver.unregisterThreaded(getContext());
      Logger.msg(AgentApplication.this, "unregistered");
      stopReporting();
      disableMdm();
      
      // stopped is raised while any running collection is joined, so that collection's result is
      // discarded. It is then lowered so a later registration can collect again.
      synchronized (CollectionLock) {
        stopped = true;
        try {
          if (collectThread != null) {
            collectThread.join();
          }
        } catch (InterruptedException e) {
        }
        stopped = false;
      
        // The Wi-Fi profiles must be removed before registrationInfo is cleared, because the
        // removal reads the applied list from it.
        removeOldWifiConfigurations();

        settings.registrationInfo = null;
        settings.lastErrorNotifiedDate = null;
        settings.orgId = null;
        settings.unregisterAttempts = 0;
        settings.unregisterAttemptsManual = 0;
        settings.isActiveDirectory = false;
        saveSettings();      
      }
      // A database failure is logged, and the rest of unregistering still runs.
      if (!keepData) {
        try {
          Db.deleteAllRecords(getContext());
        }catch (Exception e){
          Logger.err(Logger.ERROR_INTERNAL_DATABASE, this, String.format(Logger.ERROR_INTERNAL_DATABASE_MSG, e.getMessage()), e);
        }

        
      }
      
      terminateTasks();
    }      
  }
  /**
   * Stops the foreground CollectService and cancels the periodic trigger, which is
   * CollectScheduler below Lollipop and CollectJobService from Lollipop on, matching the choice
   * made in scheduleCollection.
   */
  private void stopReporting(){
	  getContext().stopService(new Intent(getContext(), CollectService.class));
	  if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
          CollectScheduler.stop(getContext());
	  else
		  stopReportingNew();
  }
  private void stopReportingNew()
  {
	  CollectJobService.stop(getContext());  
  }
  
  /**
   * Walks from the top down, so each removal can't shift indexes still to be visited. Every task
   * except the root at index 0 is closed with animation, and the root is refreshed to show the new
   * state.
   */
  private void terminateTasks() {
    for (int i = tasks.size() - 1; i >= 0; i--) {
      BaseTask task = tasks.get(i);
      if (i != 0) {
        closeTask(task, true);
      } else {
        task.refresh();
      }
    }
  }

  /**
   * Ignores a task that is not on the stack, so closing the same task twice has no further effect.
   * The task is stopped before its view is closed.
   */
  public void closeTask(BaseTask task, boolean animate) {
    if (tasks.contains(task)) {
      Logger.dbg(AgentApplication.this, "closing task: " + task.getClass().getName());

      task.stop();
      tasks.remove(task);
      
      if (handler != null) {
        handler.closeView(task, animate);
      }
    }
  }

  /**
   * Returns null when the stack is empty.
   */
  public BaseTask getLastTask() {
    BaseTask res = null;
    if (tasks.size() > 0) { 
      res = tasks.get(tasks.size() - 1);
    }
    
    return res;
  }

  public int getTaskCount() {
    return tasks.size();
  }

  /**
   * A Wi-Fi change requests an immediate collection without forcing the report, so reportTime
   * still applies the normal interval.
   */
  @Override
  public void onConnectedChanged() {
    if (settings.appRegistered() && !stopped) {
      Logger.dbg(this, "wifi changed");
      scheduleCollection(true, false);        
    }
  }

  public void notifyUser(int id, String msg) {
    if (handler != null) {
      handler.notifyUser(id, msg);
    }
    
  }
  
  /**
   * Request code passed to the Play services error dialog, so the activity result it produces can
   * be matched.
   */
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  /**
   * On success, push is marked as supported. On a real device, a failure returns false: a
   * user-recoverable error gets the Play services resolution dialog when an activity is attached,
   * and any other case shows and logs the not-supported message. On an emulator, a failure falls
   * through and returns true with no message, so beginRegisterGcm reaches its emulator branch.
   */
  public boolean checkPlayServices() {
    int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
    if (result == ConnectionResult.SUCCESS) {
        settings.gcmSupported = true;
    } else if (!AgentApplicationSettings.isEmulator(appContext)) {
      String errstr = null; 
      if (GooglePlayServicesUtil.isUserRecoverableError(result) && handler.getApplicationActivity() != null) {
          errstr = GooglePlayServicesUtil.getErrorString(result);
          Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(result,
                          handler.getApplicationActivity(),
                          PLAY_SERVICES_RESOLUTION_REQUEST);
          errDialog.show();
      }

      // errstr stays null when no dialog was shown, so the generic message is the fallback.
      if (errstr == null) {
        String msg = getContext().getResources().getString(R.string.googleplaynotsupported_error);
        msgBox(msg);
        Logger.err(Logger.ERROR_INTERNAL_GOOGLEPLAY, this, String.format(Logger.ERROR_INTERNAL_GOOGLEPLAY_MSG, msg));
      }
      
      return false;
    }
    return true;
  }

  /**
   * With Play services available, the UI handler starts the push subscription; on an emulator a
   * fixed placeholder token is stored instead. Settings are saved in every case, which persists
   * any gcmSupported change made by checkPlayServices.
   */
  public void beginRegisterGcm(Context context) {
    if (settings.gcmSupported) {
      Logger.dbg(AgentApplication.this, "begining GCM registration");
      if (handler != null) {
        handler.beginSubscribePusnNotifications();
      }
    } else if (AgentApplicationSettings.isEmulator(appContext)){
      settings.pushNotificationsToken = "virtual";
    }
    saveSettings();
  }


  
    
  public static void showToast(Context context, String msg) {
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
  }
  
  public void showToast(String msg) {
    showToast(getContext(), msg);
  }  

  /**
   * Reads an asset into an array sized by available() and filled by a single read. Returns null
   * when the asset can't be opened or read.
   */
  public static byte []loadCertificate(Context context, String path) {
    try {
      byte[] buffer = null;
      InputStream fIn = context.getResources().getAssets().open(path);
  
      BufferedInputStream bis = new BufferedInputStream(fIn);
      try {
        int size = fIn.available();
        buffer = new byte[size];
        bis.read(buffer);
      } finally {
        fIn.close();
        bis.close();
      }

      return buffer;
  
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    return null;
  }

  /**
   * Every save stamps lastOperativeDate, which start() compares with the current time to detect a
   * period when the device was unavailable.
   */
  public void saveSettings() {
    settings.lastOperativeDate = new Date();
    settings.save(getContext());

  }

  /**
   * Brings the device Wi-Fi profiles in line with the organization list. registrationInfo and
   * organizationData must be non-null. With Wi-Fi off nothing changes, so a later call can apply
   * the profiles then.
   */
  public void applyWifiConfigurations() {
    // A blocked app removes every applied profile and does nothing else.
    if (settings.registrationInfo.organizationData.DeviceServerUpdates != null && settings.registrationInfo.organizationData.DeviceServerUpdates.Blocked) {
      removeOldWifiConfigurations();
    } else if (WifiWatcher.isWifiEnabled(getContext())) {
      removeMissingWifiConfigurations();
      if (settings.registrationInfo.organizationData.WifiConfigurations != null) {
        for (WifiConfiguration config : settings.registrationInfo.organizationData.WifiConfigurations)
        {
          if (settings.registrationInfo.appliedWifiConfigurations != null) {
            for (WifiConfiguration appliedConfig: settings.registrationInfo.appliedWifiConfigurations) {
              // For WPA-PSK and WEP, a changed password counts as not applied, so the profile is
              // reinstalled. Two null passwords count as equal.
              if (config.isSameConfig(appliedConfig)) {
                // copy the applied flag from the previously applied configuration
                config.applied = appliedConfig.applied; 
                switch (config.getConfigurationtype()) {
                case WPA_PSK:
                case WEP:
                  if (config.applied) {
                    config.applied = (appliedConfig.Password == null) ? (config.Password == null) : appliedConfig.Password.equals(config.Password);
                  }
                  break;
                }
                // Stops at the first matching applied entry.
                break;
              }
            }
          }
          
          
          Logger.dbg(this, String.format("Find config: %s (%d)", config.Ssid, config.WifiConfigurationType));
          boolean found = WifiWatcher.findConfig(getContext(), config);
          // A profile is reinstalled when it is missing from the device or not applied. A stale
          // profile that still exists is deleted first and then saved again.
          if (!found || !config.applied) {
            Logger.dbg(this, String.format("Find config: %s (%d), found - %s", config.Ssid, config.WifiConfigurationType, found ? "yes" : "no"));

            try {
              if (found) {
                deleteWifiConfig(config);
              }
              
              // With attempts set to 1, the loop body runs once; its break statements only end it
              // early.
              int attempts = 1 ;
              for (int i = 0; i < attempts; i++) {
                int res = 0; 
                switch (config.getConfigurationtype()) {
                case IEEE8021X_TLS:
                case IEEE8021X_PEAP:
                case IEEE8021X_TTLS:
                case IEEE8021X_PWD:
                  ClientSSLContext.MyKeyManager keyManager = null;
                  
                  // Only EAP-TLS needs the client certificate from settings; the other EAP types
                  // pass a null key manager.
                  if (config.getConfigurationtype() == WifiConfiguration.ConfigurationType.IEEE8021X_TLS) {
                    keyManager = ClientSSLContext.extractCertificate(settings.certificate, settings.getCertificatePassword());
                  }
                  
                  res = WifiWatcher.saveEapConfig(getContext(), config.getConfigurationtype(), config.Ssid, keyManager, createWifiEnterpriseParameters());
                  break;
                default:
                  res = WifiWatcher.registerWifi(getContext(), config);
                  break;
                }
                // A negative result means failure. When the result is -1 the device is searched
                // again, and a profile that exists anyway is treated as applied; that outcome is
                // still logged.
                if (res < 0) {
                  config.applied = false;
                  if (res == -1) {
                    found = WifiWatcher.findConfig(getContext(), config);
                    if (found) {
                      config.applied = true;
                      Logger.err(Logger.ERROR_INTERNAL_WIFICONFIGURATIONSAVEFAILED, this, String.format(Logger.ERROR_INTERNAL_WIFICONFIGURATIONSAVEFAILED_MSG, 
                        config.Ssid, config.getConfigurationtype().toString(), "Operation failed, but profile exists - assuming success"), null);
                      break;
                    }
                  }
                  if (!config.applied) {
                    Logger.err(Logger.ERROR_INTERNAL_WIFICONFIGURATIONSAVEFAILED, this, String.format(Logger.ERROR_INTERNAL_WIFICONFIGURATIONSAVEFAILED_MSG, 
                        config.Ssid, config.getConfigurationtype().toString(), String.format("%d", res)), null);
                  }
                  
                } else {
                  //successfully added
                  config.applied = true;
                  break;
                }
              }
            } catch (Exception e) {
              Logger.err(Logger.ERROR_INTERNAL_WIFICONFIGURATIONSAVEFAILED, this, String.format(Logger.ERROR_INTERNAL_WIFICONFIGURATIONSAVEFAILED_MSG, 
                  config.Ssid, config.getConfigurationtype().toString(), e.getMessage()), e);
            }
          } else {
            Logger.dbg(this, String.format("Nothing to do with config: %s (%d)",config.Ssid, config.WifiConfigurationType));
          }
        }
        // The list is copied, so later changes to the organization's list don't alter the applied
        // one. The WifiConfiguration objects themselves are shared, so they carry the applied
        // flags set above.
        settings.registrationInfo.appliedWifiConfigurations = new ArrayList<WifiConfiguration>(settings.registrationInfo.organizationData.WifiConfigurations);
      } else {
        // With no organization profiles, none are tracked as applied.
        settings.registrationInfo.appliedWifiConfigurations = null;
      }
    } else {
      Logger.dbg(this, "Wifi is disabled");
    }
  }
  
  /**
   * Failures, whether returned or thrown, are only logged, so one bad profile does not end the
   * caller's loop.
   */
  protected void deleteWifiConfig(WifiConfiguration config) {
    try {
      Logger.dbg(config, String.format("Deleting wifi configuration: %s - %s", config.Ssid, config.WifiConfigurationType));
      boolean res = WifiWatcher.deleteConfig(getContext(), config, createWifiEnterpriseParameters());
      if (!res) {
        Logger.err(Logger.ERROR_INTERNAL_WIFICONFIGURATIONDELETEFAILED, this, String.format(Logger.ERROR_INTERNAL_WIFICONFIGURATIONDELETEFAILED_MSG, 
            config.Ssid, config.getConfigurationtype().toString(), ""), null); 
      }
    } catch (Exception e) {
      Logger.err(Logger.ERROR_INTERNAL_WIFICONFIGURATIONDELETEFAILED, this, String.format(Logger.ERROR_INTERNAL_WIFICONFIGURATIONDELETEFAILED_MSG, 
          config.Ssid, config.getConfigurationtype().toString(), e.getMessage()), e); 
    }
    
  }

  /**
   * Deletes each applied profile that has no isSameConfig match in the current organization list;
   * a missing organization list deletes them all. The applied list itself is left for the caller
   * to replace.
   */
  public void removeMissingWifiConfigurations() {
    if (settings.registrationInfo.appliedWifiConfigurations != null) {
      for(WifiConfiguration applied : settings.registrationInfo.appliedWifiConfigurations) {
        boolean found = false;
        if (settings.registrationInfo.organizationData.WifiConfigurations != null) {
          for(WifiConfiguration config : settings.registrationInfo.organizationData.WifiConfigurations) {
            if (config.isSameConfig(applied)) {
              found = true;
              break;
            }
          }
        }
        // Unmatched means the organization no longer lists this profile.
        if (!found) {
          deleteWifiConfig(applied);
        }
      }
    }
  }

  /**
   * Deletes the device profiles only while Wi-Fi is on, but clears the applied list in either
   * case.
   */
  public void removeOldWifiConfigurations() {
    if (settings.registrationInfo.appliedWifiConfigurations != null) {
      if (WifiWatcher.isWifiEnabled(getContext())) {
        for (WifiConfiguration applied: settings.registrationInfo.appliedWifiConfigurations) {
          deleteWifiConfig(applied);
        }
      }
      settings.registrationInfo.appliedWifiConfigurations = null;
    }
  }

  /**
   * Acts only when the blocked state actually changes, creating DeviceServerUpdates if it is
   * missing. lockDevice runs on either change, then applyWifiConfigurations follows the new state,
   * and the result is saved and pushed to every task.
   */
  public void appBlocked(boolean blocked) {
    if (settings.appRegistered()) {
      Logger.dbg(this, String.format("Application blocked by push notification: %s", blocked ? "yes" : "no"));
      if (settings.registrationInfo.organizationData.DeviceServerUpdates == null || blocked != settings.registrationInfo.organizationData.DeviceServerUpdates.Blocked) {
        if (settings.registrationInfo.organizationData.DeviceServerUpdates == null) {
          settings.registrationInfo.organizationData.DeviceServerUpdates = new DeviceServerUpdates();
        }
        settings.registrationInfo.organizationData.DeviceServerUpdates.Blocked = blocked;
        lockDevice();
        applyWifiConfigurations();
        saveSettings();
        notifyStatusChanged();
      } else {
        Logger.dbg(this, "Blocked status not changed");
      }
    }
  }

  /**
   * Performs a full unregister, local data included.
   */
  public void appDeleted() {
    if (settings.appRegistered()) {
      Logger.msg(this, "Application deleted by push notification");
      unregistered(false);
    }
  }

  public void msgBox(String msg) {
    msgBox(msg, null);
  }

  /**
   * Without a UI handler, a non-null response handler receives button 0 at once.
   */
  public void msgBox(String msg, MsgBoxResonseHandler responseHandler) {
    if (handler != null) {
      handler.msgBox(msg, responseHandler);
    } else if (responseHandler != null) {
      responseHandler.msgButtonClick(0);
    }
  }

  /**
   * Without a UI handler, the question is answered at once with button 0, which checkExpiring
   * treats as declining.
   */
  public void msgBoxAsk(String msg, MsgBoxResonseHandler responseHandler) {
    if (handler != null) {
      handler.msgBoxAsk(msg, responseHandler);
    } else {
      responseHandler.msgButtonClick(0);
    }
  }

  public void msgBoxAskYesNo(String msg, MsgBoxResonseHandler responseHandler){
    if(handler != null) {
      handler.msgBoxAskYesNo(msg, responseHandler);
    } else {
      responseHandler.msgButtonClick(0);
    }
  }

  /**
   * Receives the outcome of a run through the CollectHandler built in collect().
   */
  protected void reportCollection(boolean reported, OperationError err, OrganizationData data, UrlChecker.CheckResult lastUrlCheckResult, RecreateCertificateResponse certificateResponse) {
    Logger.dbg(AgentApplication.this, "reportCollection");    
    // collectThread is cleared first, so isCollecting() turns false even when the result below is
    // ignored because the app is stopped or unregistered.
    collectThread = null;
	  if (settings.appRegistered() && !stopped) {
      if (err != null) {
        Logger.msg(this, "Collection completed with error:"+err.errorStr);
      }
      // The change date moves only when the URL check outcome differs by reference, or when no
      // date was ever recorded, so it marks when the current outcome began.
      if (lastUrlCheckResult != settings.registrationInfo.lastUrlCheckResult || settings.registrationInfo.lastUrlCheckResultChangeDate == null ) {
        settings.registrationInfo.lastUrlCheckResultChangeDate = new Date();
        settings.registrationInfo.lastUrlCheckResult = lastUrlCheckResult;
      }
      
      // Unregister-type errors are tolerated up to a limit: an automatic run unregisters once 14
      // earlier failures were skipped, a forced run once 4 were. For example, with
      // unregisterAttempts at 13, an automatic failure raises it to 14, and the next one
      // unregisters. Each skipped failure is recorded for display.
      if (err != null && err.isUnregisterReason()) {
        if (
			(!forceReporting && (settings.unregisterAttempts >= 14)) || 
			(forceReporting && (settings.unregisterAttemptsManual >= 4)) 
		  ) {
          unregistered(false);
        } else {
          settings.lastErrorNotifiedDate = new Date();
          invalidate(err.translateMessage(getContext()));
          if (forceReporting) {
            settings.unregisterAttemptsManual++;
            Logger.msg(this, String.format("Skipping unregister, manual attempt %d", settings.unregisterAttemptsManual));
          } else {
          settings.unregisterAttempts++;
          Logger.msg(this, String.format("Skipping unregister, auto attempt %d", settings.unregisterAttempts));
          }
          notifyStatusChanged();
          CollectService.updateStatus(getContext(), R.string.AppSyncActive);
        } 
	  } else {
            // A run without error adopts the new organization data. If the server sent no
            // DeviceServerUpdates, the previous ones are kept, so the blocked state carries over.
            if(err == null) {
          settings.lastErrorNotifiedDate = null;

          if (data != null) {
            if (data.DeviceServerUpdates == null) {
              data.DeviceServerUpdates = settings.registrationInfo.organizationData.DeviceServerUpdates;
            }
            settings.registrationInfo.organizationData = data;
            settings.registrationInfo.reportLocation = data.ReportLocation;
          }
          
          // Only an actual report resets both attempt counters, updates lastReportDate and
          // reapplies the Wi-Fi profiles.
          if (reported) {
            settings.unregisterAttempts = 0;
            settings.unregisterAttemptsManual = 0;
            settings.lastReportDate = new Date();
            Logger.dbg(this, String.format("Last report date %s", 
                                           AgentApplicationSettings.convertDate(settings.lastReportDate)));
            applyWifiConfigurations();
          }

          // The device admin is switched off when the organization no longer requires it but it is
          // still active.
          if (isMdmDisableRequired()) {
            disableMdm();
          }

          // A renewed certificate makes the EAP-TLS profiles out of date, so they are marked
          // unapplied and installed again with the new key.
          if (certificateResponse != null) {
            settings.certificate = certificateResponse.getCertificateBytes();
            settings.isCertificateInstalled = true;
            if (settings.registrationInfo.appliedWifiConfigurations != null) {
              for (WifiConfiguration wifiConfiguration: settings.registrationInfo.appliedWifiConfigurations) {
                if (wifiConfiguration.getConfigurationtype() == WifiConfiguration.ConfigurationType.IEEE8021X_TLS) {
                  wifiConfiguration.applied = false;
                }
              }
            }
            
            applyWifiConfigurations();
          }
            } else {
                    settings.lastErrorNotifiedDate = new Date();
                    invalidate(err.translateMessage(getContext()));
          }
          
          saveSettings();
	        notifyStatusChanged();
	        CollectService.updateStatus(getContext(), R.string.AppSyncActive);
	      }
      
      // Lowered only on this registered, running path.
      forceReporting = false;
    }
  }

	/**
	 * Marks that problems were found and stores a reason for display. A null message falls back to
	 * the UnknownError string.
	 */
	public void invalidate(String errorMessage) {
	  settings.problemsDetected = 1;
	  if (errorMessage == null) {
	    errorMessage = getContext().getResources().getString(R.string.UnknownError);
        Logger.msg(this, "invalidate - missing reason");
	  }
	  settings.problemsReasonDescription = errorMessage;
	  settings.problemsReason = getContext().getResources().getString(R.string.ErrorInformation);
	  saveSettings();
	  
      Logger.msg(this, "invalidating application, reason: "+ errorMessage);
	}
	
	/**
	 * Handles the extras in a fixed order: activation code, federated completion (which returns
	 * early), confirm, message or update, block, deleted, expiring, and wipe. A single intent can
	 * trigger several of these.
	 */
	public void processPushNotification(Intent intent) {
	  for(String var : intent.getExtras().keySet()) {
	    Log.d("AgentApplication", "Push notification key: "+var);
	  }


        String code = intent.getExtras().getString("activation code");
        if(code != null) {
          Logger.msg(this, "got activation code");
          // An activation code is used only when the email enrollment view is on top.
          if(getLastTask().getClass().equals(EmailEnrollmentTask.class)) {
            performActivationWithCode(code);
          }
        }

        // A federated completion is handed to the listener and ends processing, so no other extra
        // in the same intent is handled.
        String federatedResponse = intent.getExtras().getString("federatedcompletion");
        if(federatedResponse != null) {
          if (federatedNotificationHandler != null) {
            Logger.msg(this, "got federated enrollment response: " + federatedResponse);
            federatedNotificationHandler.onNotificationReceived(federatedResponse);
            stopListeningFederatedEnrollment();
            notifyUser(AgentApplicationContext.FederatedEnrollmentNotificationId, intent.getExtras().getString("message"));
            return;
          } else {
            Logger.msg(this, "Federated enrollment notification received unexpectedly");
            return;
          }
        }

        // A confirmation view takes precedence over a message: when one is shown, the message is
        // neither displayed nor kept.
        boolean needConsireNotification = true;

        code = intent.getExtras().getString("confirm");
        if(code != null) {
          showConfirmation(code);
          needConsireNotification = false;
        }

        code = intent.getExtras().getString("message");
        if(code != null) {

          String silent = intent.getExtras().getString("silent");
          // silent=1 suppresses the message entirely. In the foreground with no confirmation, the
          // message is shown at once; otherwise it is posted as the information notification and
          // kept for showLastPushNotificationMessage.
          if(silent == null || !silent.equalsIgnoreCase("1")) {

            lastPushNotificationMessage = code;
            if(inForeground && needConsireNotification) {
              showLastPushNotificationMessage();
            } else {
              if(!needConsireNotification) {
                lastPushNotificationMessage = null;
              } else {
                notifyUser(IdNotificationInformation, lastPushNotificationMessage);
              }
            }

          }
        } else {
          // update is checked only when the intent has no message. It requests an immediate
          // collection that does not force the report.
          code = intent.getExtras().getString("update");
          if(code != null) {
            scheduleCollection(true, false);
          }
        }

        // block=1 blocks the app, and any other value unblocks it.
        code = intent.getExtras().getString("block");
        if(code != null) {
          appBlocked(code.equalsIgnoreCase("1"));
        }

        code = intent.getExtras().getString("deleted");
        if(code != null && code.equalsIgnoreCase("1")) {
          appDeleted();
        }

        // expiring offers re-enrollment, and refreshes the views when fewer than 48 hours remain.
        code = intent.getExtras().getString("expiring");
        if(code != null) {
          checkExpiring();
          if (isGoingToExpire()) {
            notifyStatusChanged();
          }
        }

        // Any value of wipe, not only 1, wipes the device through the device admin.
        code = intent.getExtras().getString("wipe");
        if(code != null) {
          wipeDevice();
        }


	}

  /**
   * Captures the current top task now, then posts the activation so it runs on the main looper.
   * The caller has already checked that this task is an EmailEnrollmentTask.
   */
  private void performActivationWithCode(final String code) {
    final EmailEnrollmentTask task = (EmailEnrollmentTask)getLastTask();
    new Handler(getContext().getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        task.activateWithCode(code);
      }
    });
  }

  public void lockDevice() {
    AndroidDeviceAdmin admin = createDeviceAdmin();
    admin.lockDevice();
  }
  
  public void wipeDevice() {
	    AndroidDeviceAdmin admin = createDeviceAdmin();
	    admin.wipeDevice();
	  }

	/**
	 * A pending push message, which showLastPushNotificationMessage shows and clears.
	 */
	String lastPushNotificationMessage = null;
	private boolean inForeground = false;

  /**
   * Shows a pending message at most once, and cancels the information notification whether or not
   * there was one.
   */
  public void showLastPushNotificationMessage() {
		Logger.msg(this, "Showing last push notification" + lastPushNotificationMessage);

		if(lastPushNotificationMessage != null) {
			msgBox(lastPushNotificationMessage);
			lastPushNotificationMessage = null;
		}
		cancelNotifications();
	}

  protected void cancelNotifications(){
	NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	notificationManager.cancel(IdNotificationInformation);
  }

	/**
	 * For the activate host, a single path segment is the code; for example, activate with path
	 * /ABC gives ABC. With a fragment XYZ as well, the code becomes XYZ.
	 */
	public void processUrlNavigation(Intent intent) {
		final Uri uri = intent.getData();
		if(uri != null) {
			String server=uri.getHost();
            String code = null;

            if(server.equalsIgnoreCase(ActivationPathHost)){
            	List<String> segments=uri.getPathSegments();
            	if(segments.size()==1){
	            	code = segments.get(0);
	                Logger.msg(this, "got activation code from custom url");
            	}
            }
            // For both activation hosts a fragment, when there is one, is taken as the code. For
            // verifyonpremise, the "server" parameter takes precedence over "url".
            if((server.equalsIgnoreCase(ActivationPathHost) || server.equalsIgnoreCase(ActivationWebHost)) && uri.getFragment() != null){
            	code = uri.getFragment();
                Logger.msg(this, "got activation code from ftp url");
            }

			if(code != null) {
			   	if(getLastTask().getClass().equals(EmailEnrollmentTask.class)) {
			   		performActivationWithCode(code);
			   	}
      }
            // Query parameters are read only when the URI has a query.
            if(server.equalsIgnoreCase(VerifyOnpremisePath)) {
              if(uri.getQuery() != null){
                String url = uri.getQueryParameter(VerifyOnpremiseServerParameter);
                if(url != null) {
                  verifyOnpremiseServer(url);
                }else {
                  url = uri.getQueryParameter(VerifyOnpremiseUrlParameter);
                  if(url != null) {
                    verifyOnpremiseUrl(url);
                  }
                }
              }
			}
		}
	}
	/**
	 * Posts through MainThreadExecutor with a delay argument of 1 and checks registration again
	 * when the post runs. It shows a busy state on the top task, runs the server check on a
	 * background thread, then clears the busy state and hides the app.
	 */
	private void verifyOnpremiseServer(final String server){
    MainThreadExecutor.runOnMainThreadDelayed(getContext(), new Runnable() {
      @Override
      public void run() {
        if (settings.appRegistered()) {
          Logger.dbg(AgentApplication.this, "verifying onpremise server " + server);
          final BaseTask task = getLastTask();
          task.startWorking(getContext().getString(R.string.Verifying) + " " + server);
          new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
              DataCollector.verifyOnpremiseServer(getContext(), server);
              return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
              task.stopWorking();
              hideApplication();
              super.onPostExecute(aVoid);
            }
          }.execute();
        }
      }
    }, 1);
  }



  /**
   * Follows the same flow as verifyOnpremiseServer, but runs UrlChecker.check with a 5000 timeout
   * argument.
   */
  private void verifyOnpremiseUrl(final String url){
    MainThreadExecutor.runOnMainThreadDelayed(getContext(), new Runnable() {
      @Override
      public void run() {
        if (settings.appRegistered()) {
          Logger.msg(AgentApplication.this, "verifying onpremise url " + url);
          final BaseTask task = getLastTask();
          task.startWorking(getContext().getString(R.string.Verifying) + " " + url);
          new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
              return UrlChecker.check(url, 5000);
            }

            @Override
            protected void onPostExecute(String result) {
              task.stopWorking();
              hideApplication();
              super.onPostExecute(result);
            }
          }.execute();
        }
      }
    }, 1);
  }

	/**
	 * Saves only a token that differs from the stored one. Unlike acceptNewGcmToken, it also works
	 * when the app is unregistered and does not request a collection.
	 */
	public void setDeviceToken(String deviceToken) {
    if(settings.pushNotificationsToken == null || !settings.pushNotificationsToken.equals(deviceToken)) {
      Logger.msg(AgentApplication.this, "new GCM token received");
      settings.pushNotificationsToken = deviceToken;
      saveSettings();
    }
    
	}

  /**
   * Runs before registration completes. The account name goes to samAccountName for directory
   * accounts and to userMail otherwise, and orgId receives the organization name.
   */
  public void activating(String samAccountName, Date validTill, int days, String organizationName, boolean isADAccount) {
    if (!settings.appRegistered()) {
      Logger.dbg(this, String.format("Vaiting for activation: %s till %s ratification %d organization %s", 
          samAccountName, validTill.toString(), days, organizationName));
      if (isADAccount) {
        settings.samAccountName = samAccountName;
        settings.userMail = null;
      } else {
        settings.samAccountName = null;
        settings.userMail = samAccountName;
      }
      settings.isActiveDirectory = isADAccount;
      settings.orgId = organizationName;
      saveSettings();
      notifyStatusChanged();
    }
  }

  /**
   * Every open task is notified, not just the top one, so each can refresh from the new state.
   */
  private void notifyStatusChanged() {
    for (BaseTask task : tasks) {
      task.appStateChanged();
    }
  }

  public TaskCommandExecutor createCommandExecutor() {
    return new TaskCommandExecutor(getContext(), 2, 5000, false);
  }

  /**
   * Ignored if the app is already registered. It stores the registration and takes now as the last
   * report, so reportTime waits a full interval. It then installs the Wi-Fi profiles, shows
   * HelloWorld, schedules collection (immediate and forced when the organization has servers) and
   * starts device-admin enrollment when the organization requires it.
   */
  public void activated(ApplicationRegistrationInfo registrationData) {
    if (!settings.appRegistered()) {
      cancelNotifications();
      Logger.msg(AgentApplication.this, String.format("Activated: update %d, report %d, servers %d", 
          registrationData.updateInterval, 
          registrationData.reportInterval,
          (registrationData.organizationData != null && registrationData.organizationData.getHasServers())
            ? registrationData.organizationData.Servers.size()
            : 0    
          ));
  
      settings.registrationInfo = registrationData;
      settings.lastReportDate = new Date();

      applyWifiConfigurations();
      
      saveSettings();
      notifyStatusChanged();
      startHelloWorld();
      
      scheduleCollection(false);

      scheduleCollection(registrationData.organizationData != null && registrationData.organizationData.getHasServers());
      if (registrationData.organizationData.IsMdmEnrollmentRequired) {
        installMdm();
      }      
    }    
  }

  /**
   * A single flag sets both, so an immediate run is also a forced report.
   */
  public void scheduleCollection(boolean immediateEnabled) {
    scheduleCollection(immediateEnabled, immediateEnabled);
  }
	  
  /**
   * The forced flag is recorded even when nothing gets scheduled, and it stays set until
   * reportCollection lowers it. Nothing is scheduled while a collection is running or when the app
   * is unregistered.
   */
  public void scheduleCollection(boolean immediateEnabled, boolean forceReporting) {
    if (immediateEnabled && forceReporting) {
      this.forceReporting = forceReporting;
    }

    if (!isCollecting() && settings.appRegistered()) {
      Logger.dbg(this, "scheduling collector");
      // Starts the collection service in the foreground and schedules periodic runs with the
      // registration's update and report intervals; stopReporting undoes both.
      ContextCompat.startForegroundService(getContext(), new Intent(getContext(), CollectService.class));
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			    CollectScheduler.scheduleReceiver(getContext(),
			      settings.registrationInfo.updateInterval,
			      settings.registrationInfo.reportInterval,
			      immediateEnabled);			                                            
	    } else {
	      scheduleCollectionNew(immediateEnabled, forceReporting);
	    }
    }
  }
  
  /**
   * Uses the job-based scheduler; scheduleCollection calls it from Lollipop on.
   */
  public void scheduleCollectionNew(boolean immediateEnabled, boolean forceReporting) {
    CollectJobService.scheduleReceiver(getContext(), settings.registrationInfo.updateInterval, settings.registrationInfo.reportInterval, immediateEnabled);
  }

  private void startHelloWorld() {
    showTask(HelloWorldTask.class, true);
  }

	/**
	 * Removes each task's view handler while keeping the tasks on the stack.
	 */
	public void detouchTaskHandlers() {
		for(BaseTask task : tasks) {
			task.detouchHandler();
		}
	}

  /**
   * Expects HelloWorld to be on top: it closes that task, shows the organizer, and saves settings
   * through installCertificate.
   */
  public void stopHelloWorld() {
    closeTask(getLastTask(), true);
    showOrganizer(true);
    installCertificate();
  }

  public void showDeactivate() {
    showTask(DeactivateTask.class, true);
  }

  public void showSystem() {
    showTask(SystemTask.class, true);
  }

  public void showWifi() {
    showTask(WifiStatusTask.class, true);
  }

  public void showLogs() {
    showTask(LogsTask.class, true);
  }

  /**
   * Clears the stored logs and the problemsDetected flag that invalidate() set, then refreshes
   * every task.
   */
  public void reportedLog() {
    Logger.clearLogs();
    settings.problemsDetected=0;
    saveSettings();

    notifyStatusChanged();
  }

  /**
   * For a registered app, a changed token is stored and an immediate forced collection is
   * requested, so the next run carries the new token.
   */
  public void acceptNewGcmToken(String token) {

    if(settings.appRegistered() && (settings.pushNotificationsToken == null ||!settings.pushNotificationsToken.equals(token))) {
      Logger.msg(AgentApplication.this, "accepted new GCM token");
      settings.pushNotificationsToken = token;
      saveSettings();
      scheduleCollection(true);
    }
    
  }
  
  /**
   * Together with lastPermissionAsked, limits the mandatory-permission prompt to once per
   * ten-minute window.
   */
  private boolean mandatoryPermissionsAsked=false;
  private  Date lastPermissionAsked=null;
  public PermissionChecker Permissioner; 
  
  /**
   * Returns true when the permissions are granted, or when a prompt was already shown in the
   * current 600000 ms (ten-minute) window; otherwise it prompts on the current activity and
   * returns false. For example, the first call without permission prompts and returns false. A
   * call five minutes later returns true without prompting, and a call eleven minutes after the
   * first prompt prompts again.
   */
  public boolean MandatoryPermissionsAskedOrGranted()
  {
	  boolean ok= Permissioner.MandatoryPermissionsGranted();
	  if(ok==false)
	  {
		  if(lastPermissionAsked==null){
			  lastPermissionAsked=new Date();
			  mandatoryPermissionsAsked=false;
		  }
		  else
		  {
			  Date now=new Date();
			  if(now.getTime()-lastPermissionAsked.getTime()>600000)
			  {
				  lastPermissionAsked=now;
				  mandatoryPermissionsAsked=false;
			  }
		  }
		  if(mandatoryPermissionsAsked==false)
		  {
			  mandatoryPermissionsAsked=true;
			  Permissioner.AskMandatoryPermission(AgentApplicationContext.getInstance().currentActivity);
		  }
		  else
			  return true;
	  }
	  return ok;
  } 

  /**
   * False when the app is unregistered; true when the report is forced or no report was ever made.
   * Otherwise true only once more than maxInterval has passed since the last report. For example,
   * with maxInterval 3600000, an elapsed 3600001 ms gives true and exactly 3600000 gives false.
   */
  public boolean reportTime(long maxInterval) {
    boolean res = true;
    if (!settings.appRegistered()) {
      res = false;
    } else if (!forceReporting && settings.lastReportDate != null) {
      long currInterval =new Date().getTime() - settings.lastReportDate.getTime();
      res = (maxInterval - currInterval) < 0;
    }
    return res;
  }

  public boolean isCollecting() {
    return collectThread != null;
  }
  
  /**
   * Runs one collect-and-report cycle synchronously. It holds CollectionLock and joins the worker,
   * so the caller blocks until the worker ends, and other users of the lock wait. Returns at once
   * when settings are missing, the app is unregistered or stopped, or a run is already active.
   */
  public void collect(final int reportInterval) {
    synchronized (CollectionLock) {
      if (settings == null || !settings.appRegistered() || stopped || (collectThread != null)) {
        return;
      }

      // Adapter through which DataCollector asks for timing decisions and connections and delivers
      // its final result.
      final CollectHandler collectHandler = new CollectHandler() {
        @Override
        public void started() {
          notifyStatusChanged();
        }

        @Override
        public boolean reportTime(int interval) {
          return AgentApplication.this.reportTime(interval);
        }

        @Override
        public AgentConnection createConnection() {
          return AgentApplication.this.createConnection();
        }

        @Override
        public void completed(DataCollector collector) {
          reportCollection(collector.isReported(), collector.getLastError(), collector.getOrganizationData(),
              collector.getUrlCheckResult(), collector.GetCertificateData());
        }
      };

      Thread thread = new Thread(new Runnable() {
        public void run() {
          // Location is reported only when both the user setting and the organization allow it. A
          // certificate is requested while none is installed.
          DataCollector collector = new DataCollector(getContext(), collectHandler,
              settings.pushNotificationsToken, settings.MaxLocationDetectInterval,
              settings.registrationInfo.organizationData,
              settings.allowReportLocation && settings.registrationInfo.reportLocation,
              !settings.isCertificateInstalled);
          collector.setWifiConfigurations(settings.registrationInfo.organizationData.WifiConfigurations);
          
          collector.collectAndReport(reportInterval);
        }
      });
      // Published before the thread starts, so isCollecting() and the guard above already see the
      // run; reportCollection clears it.
      collectThread = thread;
      thread.start();
      try {
        // Wait till job finished
        thread.join();
      } catch(InterruptedException ex) {
      }
    }
  }

  public void sendLogs() {
    Logger.sendMail(AgentApplicationContext.getInstance());
  }

  public boolean isInForeground() {
    return inForeground;
  }

  public void setInForeground(boolean inForeground) {
    this.inForeground = inForeground;
  }

  public void setLastPushNotificationMessage(String lastPushNotificationMessage) {
    this.lastPushNotificationMessage = lastPushNotificationMessage;
  }

  private void hideApplication() {
    if (handler != null) {
      handler.hideApplication();
    }
  }

  /**
   * Forces a refresh of the top task only, and does nothing when no task is open.
   */
  public void invalidateDisplay() {
    BaseTask task = getLastTask();
    if (task != null) {
      task.refresh(true);
    }
  }

  @Override
  public void onStateChange() {

  }

  public boolean isStarted() {
    return initialized;
  }


  /**
   * Starts device-admin enrollment from the current activity with this object as the callback;
   * onMdmInstalled or onMdmCanceled then ends the busy state.
   */
  public void installMdm() {
    Logger.dbg(this, "Install MDM");
    AndroidDeviceAdmin admin = createDeviceAdmin();
    admin.install(getHandler().getApplicationActivity(), this);
  }

  public void disableMdm() {
    Logger.dbg(this, "Disable MDM");
    AndroidDeviceAdmin admin = createDeviceAdmin();
    admin.disable();
  }

  public boolean isMdmInstalled() {
    AndroidDeviceAdmin admin = createDeviceAdmin();
    return admin.isMdmInstalled();
  }

  /**
   * Null-safe; true when the organization requires the device admin but it is not active.
   */
  public boolean isMdmRequired() {
    return settings != null && settings.registrationInfo != null && settings.registrationInfo.organizationData != null
        && settings.registrationInfo.organizationData.IsMdmEnrollmentRequired && !isMdmInstalled();
  }

  /**
   * The converse of isMdmRequired: the admin is active, but the organization no longer requires
   * it.
   */
  public boolean isMdmDisableRequired() {
    return settings != null && settings.registrationInfo != null && settings.registrationInfo.organizationData != null
        && !settings.registrationInfo.organizationData.IsMdmEnrollmentRequired && isMdmInstalled();
  }


  /**
   * Clears the static callback, so later admin results no longer reach this instance. It then
   * stops the busy indicator and refreshes the organizer if it is on top.
   */
  @Override
  public void onMdmInstalled() {
    AndroidDeviceAdminActivity.deviceAdminHandler = null;

    BaseTask task = getLastTask();
    if (task != null) {
      task.stopWorking();
    }
    
    Logger.dbg(this, "onMdmInstalled");

    if (task != null && task.getClass().equals(OrganizerTask.class)) {
      task.refresh(true);
    }
  }

  /**
   * Clears the static callback and stops the busy indicator on the top task, without any refresh.
   */
  @Override
  public void onMdmCanceled() {
    AndroidDeviceAdminActivity.deviceAdminHandler = null;

    Logger.dbg(this, "onMdmCanceled");
    BaseTask task = getLastTask();
    if (task != null) {
      task.stopWorking();     
    }
  }
  
  /**
   * An open confirmation view on top is reused for the new request. Otherwise a new one is built
   * over the current top task and shown only if it accepts the request.
   */
  public void showConfirmation(String code) {
    BaseTask task = getLastTask();
    if(task.getClass().equals(PushConfirmationTask.class)) {
      ((PushConfirmationTask) task).setConfirmationRequest(code);
    } else {
      task = new PushConfirmationTask(this, getLastTask());
      if(((PushConfirmationTask)task).setConfirmationRequest(code)) {
        showTask(task, false);
      }
    }

  }

  public void closeNotification(int id){
    if (handler != null) {
      handler.closeNotification(id);
    }
  }

  /**
   * Only one listener is kept, so a new call replaces the previous one.
   */
  public void startListeningFederatedEnrollment(FederatedEnrollmentNotificationHandler notificationHandler) {
    federatedNotificationHandler = notificationHandler;
  }

  public void stopListeningFederatedEnrollment() {
    federatedNotificationHandler = null;
  }

  public void showEmailEnrollment() {
    showTask(EmailEnrollmentTask.class, true);
  }

  public void showCredsEnrollment() {
    showTask(CredsEnrollmentTask.class, true);
  }
}
