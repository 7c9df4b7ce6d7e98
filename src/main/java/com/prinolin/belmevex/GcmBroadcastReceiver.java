/*
 * Obtains and tracks the device's push token and passes incoming push messages to the agent.
 * beginRegister registers on a background thread without waiting. registerGcm blocks its caller
 * until a registration attempt ends, then returns the token, or null with gcmError set. Both keep
 * the result in the shared static gcmToken and call register under the class lock. onReceive
 * starts the agent application first. It then either takes a token delivered by broadcast, storing
 * it under GcmLock and waking any registerGcm thread waiting there, or handles the intent as a
 * push message.
 */
package com.prinolin.belmevex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.AgentApplicationContext;
import com.belmevex.application.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver 
{
	public static String GcmSenderId = "YOUR_GCM_SENDER_ID";
	/**
	 * Shared token. Null means it has not been obtained yet, and both register paths skip the
	 * register call once it is set.
	 */
	public static String gcmToken;
	public static String gcmError;
	// onReceive takes GcmLock on the main thread, so the register calls, which wait on the network,
	// hold the class lock instead.
	public static String GcmLock = "GcmLock";

	public GcmBroadcastReceiver() {
	}
	
	public static void unregisterThreaded(final Context app)
	{
	    Thread t = new Thread(new Runnable() 
	    { 
	    	public void run() {
	    		unregister(app);
	    	}
	    });
		t.start();
	}
	
	public static void unregister(Context app)
	{
	}

	public static void beginRegister(final Context app)
	{
		Logger.dbg(app, "beginRegister");
		// This unlocked check only avoids starting a thread. The check repeated inside the
		// synchronized block decides whether register is actually called.
		if (gcmToken == null)
		{
		    Thread t = new Thread(new Runnable() 
		    {
		    	   public void run() 
		    	   {
		    		   try {
		    	    	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);
		    	    	    synchronized(GcmBroadcastReceiver.class)
		    	    	    {
		    	    	    	if (gcmToken == null)
		    	    	    	{
		    	    	    		gcmToken = gcm.register(app.getResources().getString(R.string.GcmSenderId));
		    	    	    		Logger.dbg(app, String.format("beginRegister completed, got token: %s", gcmToken));
		    	    	    	}
		    	    	    	else
		    	    	    	{
		    	    	    		Logger.dbg(app, "GCM token was obtained recently"); 
		    	    	    	}
		    	    	    }
		    	    	    // Runs whether the token came from this thread or from an earlier
		    	    	    // registration, so the application receives the current token either
		    	    	    // way.
		    	    	    AgentApplicationContext.getAgentApplication().acceptNewGcmToken(gcmToken);
		    	    	} catch (IOException ex) {
				            Logger.dbg(this, ex.getMessage());
				            gcmError = ex.getMessage();
				            ex.printStackTrace();
			    	    	// gcmError ends as the localized failure text, then CRLF, then the
			    	    	// exception message.
			    	    	gcmError = app.getResources().getString(R.string.failedtoregostergoogleplay_text) + ":\r\n" + gcmError;
				        }
		    	   }
	    	});
			t.start();
		}
		else
		{
			Logger.dbg(app, "GCM token already obtained");
		}
	}
	
    public static String registerGcm(final Context app, final int maxWaitForGcmServiceInMs)
    {
    	Logger.dbg(app, "register gcm");
    	// Cleared first, so an error left by an earlier attempt is not reported with this one.
    	gcmError = null;
    	if (gcmToken == null)
    	{
		    Thread t = new Thread(new Runnable() 
		    {
		    	@Override
		    	public void run()  {
		    		try {
		                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);
		                synchronized(GcmBroadcastReceiver.class)
		                {
		            		gcmToken = gcm.register(app.getResources().getString(R.string.GcmSenderId));
		                }
		    		} catch (IOException e) {
		            	gcmError = e.getMessage();
		            	// On SERVICE_NOT_AVAILABLE the thread waits on GcmLock up to
		            	// maxWaitForGcmServiceInMs, for onReceive to deliver a token and notify
		            	// it. With 0 or less it does not wait. Example: 5000 gives the broadcast
		            	// up to five seconds before the thread goes on to set the failure text.
		            	if (gcmError.equalsIgnoreCase("SERVICE_NOT_AVAILABLE"))
		            	{
		            		try {
		            			if (maxWaitForGcmServiceInMs > 0)
		            			{
		            				synchronized(GcmLock)
		            				{
		            					GcmLock.wait(maxWaitForGcmServiceInMs);
		            				}
		            			}
		    				} catch (InterruptedException e1) {
		    					e1.printStackTrace();
		    				}
		            	}
		                e.printStackTrace();
		        	    gcmError = app.getResources().getString(R.string.failedtoregostergoogleplay_text) + ":\r\n" + gcmError;
		    		} 
		    	}
	    	});
			t.start();
			try {
				// join makes the caller block until the worker ends, including any wait on
				// GcmLock, so the returned gcmToken reflects this attempt.
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
        return gcmToken;
    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	Logger.dbg(this, "notification");
		// Extract the payload from the message
		String token = intent.getExtras().getString("registration_id");
        String gcmError = intent.getExtras().getString("error");
        if (gcmError != null)
        {
        	Logger.dbg(this, "Got error:\n" + gcmError );
        }
        AgentApplication app = AgentApplicationContext.getAgentApplication();
        app.start(false);
        
        // An empty registration_id counts as absent, so such an intent is handled as a push
        // message.
        if ((token != null) && (!token.equals("")))
        {
			Logger.dbg(this, "Device push token:\n" + token);
			synchronized(GcmLock)
			{
	        	gcmToken = token;
	        	// notifyAll wakes every registerGcm thread waiting after SERVICE_NOT_AVAILABLE,
	        	// not just one.
	        	GcmLock.notifyAll();
			}
			app.acceptNewGcmToken(gcmToken);
        }
        else
        {
        	app.processPushNotification(intent);
        }
        setResultCode(Activity.RESULT_OK);
    }
}
