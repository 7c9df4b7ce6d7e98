/*
 * Screen shown after a crash that asks the user whether to send a report. A yes mails the log
 * through Logger, then the screen closes through back handling.
 */
package com.belmevex.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.belmevex.application.AgentApplicationContext;
import com.belmevex.application.Logger;
import com.belmevex.application.interfaces.MsgBoxResonseHandler;
import com.prinolin.belmevex.R;

public class CrashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crashactivity);
		// Registered as the current activity before msgBoxAsk, presumably so the dialog can attach
		// to this screen.
		AgentApplicationContext.setCurrentActivity(this);
		
		AgentApplicationContext.getInstance().msgBoxAsk(
			getResources().getString(R.string.AppCrashedQuestion),
			new MsgBoxResonseHandler() {
				@Override
				public void msgButtonClick(int buttonCode) {
					// Button code 1 is treated as consent to mail the log. Any other code just
					// closes the screen.
					if (buttonCode == 1){
						Logger.sendMail(AgentApplicationContext.getInstance());
					}
					onBackPressed();
				}
			});
	}

}
