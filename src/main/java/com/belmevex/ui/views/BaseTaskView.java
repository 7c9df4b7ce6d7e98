/*
 * Base for screens that show one task inside an AgentActivity. load builds the subclass layout
 * into a parent, registers a local broadcast receiver and then fills the view through showView.
 * The notification broadcast, reloadOnUI, invalidateDisplay and refreshDisplay() all end in
 * refreshDisplay(boolean), which runs the subclass's showView on the shared selfView. Subclasses
 * supply createSelfView and showView, and the task field holds the data they show and the actions
 * their buttons call. finished unregisters the receiver and removeView detaches the view; after
 * that, refreshes that come through the receiver or reloadOnUI are skipped.
 */
package com.belmevex.ui.views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.Logger;
import com.belmevex.application.interfaces.AgentTaskHandler;
import com.belmevex.application.tasks.BaseTask;
import com.belmevex.ui.activities.AgentActivity;
import com.belmevex.ui.displayitemview.OnConfigSelectionListener;

import java.util.Date;

public class BaseTaskView<T extends BaseTask> implements OnConfigSelectionListener, View.OnClickListener, AgentTaskHandler {
	protected T task;
	/**
	 * Created by taskWorkingChanged when the task starts working. It is reused while set, so at
	 * most one dialog is opened before it is dismissed and cleared.
	 */
	private AlertDialog progress;
	protected AgentActivity activity;
	protected View selfView;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Set during refreshDisplay(boolean), so a refresh started from inside showView returns at
	 * once instead of recursing.
	 */
	private boolean refreshing;
	public BaseTaskView(AgentActivity activity, BaseTask task) {
		this.activity = activity;
		// The cast to T is unchecked because of erasure, so a task of the wrong type only fails
		// later, when a subclass uses a T-specific member.
		this.task = (T) task;
	}
	
	public BaseTask getTask() {
		return task;
	}
	
	@Override
	public void selected(int index, int id) {
		
	}


	/**
	 * Uses the field's window token, so the field must be attached to a window. Flags 0 put no
	 * restriction on hiding.
	 */
	public void hideKeyboard(EditText editText) {		
		InputMethodManager imm = (InputMethodManager)getApplication().getContext().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public void initView(ViewGroup parent) {
		// The receiver is created and registered only once per view object. Later initView calls
		// reuse it until finished clears it.
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
			    	// LocalBroadcastManager delivers on the main thread, so views can be touched
			    	// directly here. The refresh is skipped once removeView has cleared selfView.
			    	if (selfView != null) {
			    		refreshDisplay();
			    	}
				}
			};
			LocalBroadcastManager.getInstance(getApplication().getContext()).registerReceiver(broadcastReceiver,
				  new IntentFilter(AgentApplication.PRINOLIN_APP_NOTIFICATION));
		}
		// Subclasses override createSelfView to inflate their layout. The view must be non-null
		// before addView and the touch listener below can use it.
		selfView = createSelfView(parent);
		
		parent.addView(selfView);
		// Attaches a shape-recognizing touch listener to the root view. LogsTaskView removes it
		// again.
		selfView.setOnTouchListener(new ShapeRecognizer(new ShapeRecognizer.ShapeRecognizerListener() {
			
			@Override
			public void onDetected(int shape) {
				// shape 0 opens the logs, shape 1 crashes the app on purpose
				switch (shape) {
				case 0:
					getApplication().showLogs();
					break;
				case 1:
					failApp();
					break;
				}
				
			}
		}));
	}
	
	private void failApp() {
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				// execute passes only one string, so reading index 5 throws
				// ArrayIndexOutOfBoundsException on the background thread, and that is what
				// crashes the app.
				String message = params[5];
				Logger.dbg(this, message);
				return message;
			}
		};
		Logger.msg(this, "Failing app manually");
		task.execute("Failing");
	}

	/**
	 * Must be called when the view is done. Otherwise the receiver stays registered and keeps
	 * refreshing this view on every notification.
	 */
	public void finished() {
		
		if (broadcastReceiver != null) {
	    	LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(getApplication().getContext());
	    	bcm.unregisterReceiver(broadcastReceiver);
	    	broadcastReceiver = null;
		}		
	}
	
	protected View createSelfView(View parent) {
		return null;
	}
	
	/**
	 * Order matters: initView must create selfView before refreshDisplay hands it to showView.
	 */
	public void load(ViewGroup parent) {
		this.initView(parent);
		this.refreshDisplay();
	}

	/**
	 * Can be called from any thread. The refresh is posted to the UI thread, and the selfView
	 * check runs there, so a view removed in the meantime is not touched.
	 */
	public void reloadOnUI(final boolean invalidate) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (selfView != null) {			
					refreshDisplay(invalidate);
				}
			}
		});
	}
	
	protected Bitmap getImage(int id) {
		return BitmapFactory.decodeResource(this.getApplication().getContext().getResources(), 
				id);
	}

	public String getString(int id) {
		return this.getApplication().getContext().getResources().getString(id);
	}
	/**
	 * kk is the 1-24 hour field, so a time five minutes after midnight prints as 24:05:00, not
	 * 00:05:00. A null date gives null.
	 */
	public String formatDate(Date date) {
		if (date != null)
			return DateFormat.format("dd.MM.yyyy kk:mm:ss", date).toString();
		return null;
	}
	protected AgentApplication getApplication() {
		return this.activity.getAgentApplication();
	}
	/**
	 * Hook where subclasses fill the view from the task. It runs on every refresh, so it must
	 * handle being called again on the same view.
	 */
	protected void showView(View view) { }		
	public void removeView() {
		// The parent cast relies on initView having added selfView to a ViewGroup.
		if (selfView != null) {
			ViewGroup parent = (ViewGroup)selfView.getParent();
			parent.removeView(selfView);
			selfView = null;
		}
	}	
	
	public void refreshDisplay(boolean invalidate) {
		// If showView leads back into refreshDisplay, the inner call sees refreshing set to true
		// and does nothing.
		if (!refreshing) {
			refreshing = true;
			Logger.dbg(this, "showing");
			showView(selfView);
			if (invalidate) {
				Logger.dbg(this, "invalidating view");
				selfView.invalidate();			
			}
			refreshing = false;				
		}	
	}
	
	@Override
	public void refreshDisplay() {
		this.refreshDisplay(false);
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void taskWorkingChanged(boolean working, boolean showRibbon) {
		// Decides from task.getIsWorking() rather than the working argument. A dialog is made only
		// when none is held, and cancelling it is passed on to task.onCancelClick.
		if (task.getIsWorking()) {
			if (progress == null) {
				progress = ProgressAlertView.showProgress(this.activity, this.task.getOperationName().toString(), showRibbon, new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface dialog) {
						task.onCancelClick();
					}
				});
			}
		} else if (progress != null) {
			Logger.msg(this, "Dismissing custom progress");
			progress.dismiss();
			progress = null;						
		}
	}
	
	/**
	 * The animated flag is ignored, and both show and hide do nothing before initView. hide uses
	 * GONE, so the view takes no layout space.
	 */
	public void show(boolean animated) {
		if (selfView != null)
			selfView.setVisibility(View.VISIBLE);
	}
	
	public void hide(boolean animated) {
		if (selfView != null)
			selfView.setVisibility(View.GONE);
	}	
	
	@Override
	public void invalidateDisplay() {
		refreshDisplay(true);		
	}	
}
