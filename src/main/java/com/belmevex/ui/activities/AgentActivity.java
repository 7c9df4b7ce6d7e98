/*
 * Single Android activity hosting the agent UI as a stack of task views, each acting as the
 * handler of one application task, with the action bar and side menu following the top task. On
 * creation it either waits 1.5 seconds or starts at once for VIEW intents or an already started
 * application; starting runs the application and opens a view for its last task. openView builds
 * the view matching the task's exact class and pushes it; closeView pops only when the task owns
 * the top view, then reshows the next view or opens a fresh one. Lifecycle callbacks keep the
 * application's foreground flag and current-activity reference in step.
 */
package com.belmevex.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.AgentApplicationContext;
import com.belmevex.application.Logger;
import com.belmevex.application.MainThreadExecutor;
import com.belmevex.application.PermissionChecker;
import com.belmevex.application.interfaces.AgentTaskHandler;
import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.CredsEnrollmentTask;
import com.belmevex.application.tasks.DeactivateTask;
import com.belmevex.application.tasks.EmailEnrollmentTask;
import com.belmevex.application.tasks.HelloWorldTask;
import com.belmevex.application.tasks.LogsTask;
import com.belmevex.application.tasks.OrganizerTask;
import com.belmevex.application.tasks.PushConfirmationTask;
import com.belmevex.application.tasks.RegistrationTask;
import com.belmevex.application.tasks.StartTask;
import com.belmevex.application.tasks.SystemTask;
import com.belmevex.application.tasks.WifiStatusTask;
import com.belmevex.ui.views.BaseTaskView;
import com.belmevex.ui.views.CredsEnrollmentTaskView;
import com.belmevex.ui.views.DeactivateTaskView;
import com.belmevex.ui.views.EmailEnrollmentTaskView;
import com.belmevex.ui.views.HelloWorldTaskView;
import com.belmevex.ui.views.LogsTaskView;
import com.belmevex.ui.views.OrganizerTaskView;
import com.belmevex.ui.views.PushConfirmationTaskView;
import com.belmevex.ui.views.RegistrationTaskView;
import com.belmevex.ui.views.StartTaskView;
import com.belmevex.ui.views.SystemTaskView;
import com.belmevex.ui.views.WifiStatusView;
import com.prinolin.belmevex.R;

import java.util.Arrays;
import java.util.Stack;

public class AgentActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Begins true, so openView refuses to build views until checkStartApp has finished
	 * application.start; it is set true again around each start.
	 */
	private boolean starting = true;
	/**
	 * Open task views, the top one visible; closeView compares its top with a task's handler.
	 */
	private Stack<BaseTaskView<?>> views = new Stack<BaseTaskView<?>>();
	private AgentApplication application;
	private AgentActivityActionBar actionBar;
	private AgentActivitySideMenu sideMenu;

	/**
	 * getIntent() still returns the launch intent unless setIntent is called, so the delivered
	 * intent is passed to checkIntent directly.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkIntent(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.msg(this, "onCreate - new UI created");

		// Both helpers only keep the activity and ids and look views up when used, so they can be
		// built before setContentView.
		this.actionBar = new AgentActivityActionBar(this);
		this.sideMenu = new AgentActivitySideMenu(this, R.id.menuView, R.id.rootLayout);

		// Registered as current before the application object is fetched from the same context.
		AgentApplicationContext.setCurrentActivity(this);
		application = AgentApplicationContext.getAgentApplication();

		setContentView(R.layout.agentactivity);
		// The bar stays hidden until prepareMenu shows it for a named task.
		actionBar.hide();

		application.setInForeground(true);
		// A cold launch from the launcher waits 1.5 seconds; a VIEW intent or an application that
		// has already started opens at once.
		if ((!Intent.ACTION_VIEW.equals(AgentActivity.this.getIntent().getAction())) && (!application.isStarted())) {
			delayStart();
		} else {
			doStart();
		}
	}


	/**
	 * Routes VIEW intents to URL navigation and stores push notification text on the application;
	 * the extra is removed so a later check of the same intent does not store it again.
	 */
	private void checkIntent(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
			application.processUrlNavigation(intent);

		Bundle extras = intent.getExtras();

		if (extras != null && extras.containsKey("PUSH_NOTIFICATION_TEXT")) {
			String pushText = extras.getString("PUSH_NOTIFICATION_TEXT");
			if (application != null) {
				application.setLastPushNotificationMessage(pushText);
			}
			intent.removeExtra("PUSH_NOTIFICATION_TEXT");
		}
	}

	/**
	 * Clears the foreground flag before the superclass pause runs.
	 */
	protected void onPause() {
		Logger.msg(this, "onPause");
		if (application != null) {
			application.setInForeground(false);
		}

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission names and grant codes are logged as text for debugging.
		String permsList = Arrays.toString(permissions);
		String grantsList = Arrays.toString(grantResults);
		Logger.dbg(this, String.format("got permission confirmation: request code %d, permissions '%s', grants '%s'", requestCode, permsList, grantsList));

		// Only logs for the mandatory request; nothing requests the permissions again here.
		if (requestCode == PermissionChecker.PERMISSIONS_MANDATORY && !application.Permissioner.MandatoryPermissionsGranted()) {
			Logger.dbg(this, "Permissions still missing");
		}
	}

	/**
	 * Re-registers this activity as current, because onDestroy of another instance may have
	 * cleared it, then redraws and shows any stored push message.
	 */
	protected void onResume() {
		Logger.msg(this, "onResume");
		super.onResume();

		if (application != null) {
			application.setInForeground(true);
		}

		AgentApplicationContext.setCurrentActivity(this);

		// onResume runs on the UI thread, so runOnUiThread executes this immediately rather than
		// posting it.
		runOnUiThread(new Runnable() {
			public void run() {
				AgentActivity.this.application.invalidateDisplay();
				AgentActivity.this.application.showLastPushNotificationMessage();
			}
		});

	}

	protected void onStop() {

		if (application != null) {
			application.setInForeground(false);
		}

		super.onStop();
	}

	/**
	 * Hands doStart to MainThreadExecutor with a 1500 ms delay, passing the activity along with
	 * the runnable.
	 */
	private void delayStart() {
		MainThreadExecutor.runOnMainThreadDelayed(this, new Runnable() {
			public void run() {
				doStart();
			}
		}, 1500);
	}

	/**
	 * Hides the launcher image, starts the application and opens the first view, then calls
	 * MandatoryPermissionsAskedOrGranted on the application.
	 */
	protected void doStart() {
		ImageView img = (ImageView) findViewById(R.id.imageLauncher);
		img.setVisibility(View.GONE);

		checkStartApp();
		application.MandatoryPermissionsAskedOrGranted();

	}

	/**
	 * starting stays true while application.start(true) runs, so any openView call made from
	 * inside start returns null; after that the launch intent is processed and a first view is
	 * opened only when the stack is empty.
	 */
	private void checkStartApp() {
		starting = true;
		application.start(true);
		starting = false;
		checkIntent(this.getIntent());
		if (views.size() == 0) {
			// Old handlers are detached before the new view becomes the last task's handler.
			application.detouchTaskHandlers();
			AgentTaskHandler handler;
			// openView returns the view itself, which serves as the task's handler.
			handler = openView(application.getLastTask(), false);
			application.getLastTask().setHandler(handler);
			application.showLastPushNotificationMessage();
		}
	}

	public AgentApplication getAgentApplication() {
		return application;
	};

	/**
	 * Clears the global current activity only if it still points here, so a newer instance already
	 * registered stays current.
	 */
	@Override
	protected void onDestroy() {
		Logger.msg(this, "onDestroy");
		application.detouchTaskHandlers();

		if (AgentApplicationContext.getInstance().getApplicationActivity() == this)
			AgentApplicationContext.setCurrentActivity(null);

		super.onDestroy();
	}

	/**
	 * Top of the view stack, or null when it is empty.
	 */
	private BaseTaskView<?> getLastView() {
		return views.isEmpty() ? null : views.peek();
	}

	/**
	 * Returns null while starting; otherwise builds, pushes, attaches to rootLayout and refreshes
	 * the view, and updates the bar for the task.
	 */
	public AgentTaskHandler openView(BaseTask task, boolean animate) {
		if (starting)
			return null;

		ViewGroup rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
		BaseTaskView<?> view_element = null;

		// Exact class equality is used, so a subclass of one of these tasks matches none of them;
		// since the classes differ, at most one check matches.
		if (task.getClass().equals(StartTask.class))
			view_element = new StartTaskView(this, task);

		if (task.getClass().equals(EmailEnrollmentTask.class))
			view_element = new EmailEnrollmentTaskView(this, task);
		if (task.getClass().equals(CredsEnrollmentTask.class))
			view_element = new CredsEnrollmentTaskView(this, task);
		if (task.getClass().equals(RegistrationTask.class))
			view_element = new RegistrationTaskView(this, task);
		if (task.getClass().equals(HelloWorldTask.class))
			view_element = new HelloWorldTaskView(this, task);
		if (task.getClass().equals(OrganizerTask.class))
			view_element = new OrganizerTaskView(this, task);
		if (task.getClass().equals(DeactivateTask.class))
			view_element = new DeactivateTaskView(this, task);
		if (task.getClass().equals(SystemTask.class))
			view_element = new SystemTaskView(this, task);
		if (task.getClass().equals(LogsTask.class))
			view_element = new LogsTaskView(this, task);
		if (task.getClass().equals(WifiStatusTask.class))
			view_element = new WifiStatusView(this, task);
		if (task.getClass().equals(PushConfirmationTask.class))
			view_element = new PushConfirmationTaskView(this, task);


		// Pushed before initView, so the stack already holds the view while it initializes.
		this.views.add(view_element);
		view_element.initView(rootLayout);
		view_element.refreshDisplay();
		prepareMenu(task);

		return view_element;
	}

	/**
	 * Sets the window title and shows the custom bar only for named tasks; the only call passes
	 * true for canOpenMenu.
	 */
	private void prepareMenu(final BaseTask task) {
		setTitle(task.getName());
		if (task.getName() == null)
			actionBar.hide();
		else {
			// The menu icon appears when the task's menu has at least one property.
			boolean hasDisplayItems = task.getMenu().getProps().size() > 0;
			actionBar.show(task.getCanGoBack(), true, hasDisplayItems, task.getName());						
		}
	}

	/**
	 * Does nothing unless the task's handler is the top view, so closing a task whose view lies
	 * underneath or is already gone has no effect.
	 */
	public void closeView(BaseTask task, boolean animate) {
		if (getLastView() != task.getHandler())
			return;



		// Read before popping; this last task decides the bar for the revealed view, or which view
		// to open if the stack empties.
		BaseTask newlastTask = application.getLastTask();
		BaseTaskView<?> taskView = this.views.peek();
		// The view is finished and removed from the layout before the task loses its handler and
		// the stack is popped.
		taskView.finished();
		taskView.removeView();
		Logger.dbg(this, "Closing view " + taskView.getClass().getName() + " for task " + task.getClass().getName());
		task.setHandler(null);
		this.views.pop();
		Logger.dbg(this, String.format("Views count %d", this.views.size()));

		// A remaining view is reshown with !animate and refreshed; an empty stack gets a fresh
		// view for the last task, which becomes that task's handler.
		if (!this.views.isEmpty()) {
			this.views.peek().show(!animate);
			this.views.peek().refreshDisplay();
			prepareMenu(newlastTask);
		}
		else if (newlastTask != null) {
			newlastTask.setHandler(openView(newlastTask, !animate));
		}		
	}

	/**
	 * A null item comes from the custom bar's menu icon and toggles the side menu for the last
	 * task.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null) {
			sideMenu.toggleMenu(application.getLastTask());
			return true;
		} else {
			int itemId = item.getItemId();
			// Home goes back only when more than one task exists and the last one allows it; the
			// superclass still receives the item afterwards.
			if (itemId == android.R.id.home) {
				if (application.getTaskCount() > 1)
					if (application.getLastTask().getCanGoBack()) {
						onBackPressed();
					}
			}

			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Uses the task of the top view, not application.getLastTask(); when it cannot go back, the
	 * default Activity back handling runs, which finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (application.getLastTask() != null) {
			BaseTask lastTask = getLastView().getTask();

			if (!lastTask.getCanGoBack()) {
				super.onBackPressed();
				return;
			}

			application.closeTask(lastTask, false);
		} else
			super.onBackPressed();
	}


}
