/*
 * Service whose start command starts the agent application. runStarter sends that command at most
 * once per process, guarded by the static started flag.
 */
package com.prinolin.belmevex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.AgentApplicationContext;

public class StartService extends Service 
{
	public static boolean started = false;
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	AgentApplication app = AgentApplicationContext.getAgentApplication();
    	app.start(true);
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	public static void runStarter(Context app)
	{
		if (!started)
		{
			// The flag is set before startService, so later calls skip even if this start never
			// reaches onStartCommand.
			started = true;
			Intent i = new Intent(app, StartService.class);
			app.startService(i);
		}
	}
}
