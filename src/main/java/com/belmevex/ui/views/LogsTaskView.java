/*
 * Shows the logs screen for a LogsTask: a header that joins a fixed manual-logs text with the
 * task's last error, and two buttons bound to performAction and performAction2. It removes the
 * shape-gesture touch listener the base view adds, so gestures drawn here neither reopen the logs
 * nor trigger the manual crash.
 */
package com.belmevex.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belmevex.application.Logger;
import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.LogsTask;
import com.belmevex.ui.activities.AgentActivity;
import com.prinolin.belmevex.R;

public class LogsTaskView extends BaseTaskView<LogsTask> {

	public LogsTaskView(AgentActivity activity, BaseTask task) {
		super(activity, task);
	}

	@Override
	protected View createSelfView(View parent) {
		return View.inflate(parent.getContext(), R.layout.logstask, null);
	}

	@Override
	public void initView(ViewGroup parent) {
		super.initView(parent);
		// Must run after super.initView, which creates selfView and attaches the gesture listener
		// that this line clears.
		selfView.setOnTouchListener(null);
	}
	
	@Override
	protected void showView(View view) {
		super.showView(view);

		TextView textView = (TextView) view.findViewById(R.id.textViewHeader);
		Button button = (Button) view.findViewById(R.id.buttonAction);
		Button button2 = (Button) view.findViewById(R.id.buttonAction2);
		
		Logger.msg(this, "Showing Logs view");
		// The LastProblem string is used as a format pattern with the task's error as its single
		// argument. A blank line separates it from the manual-logs text.
		textView.setText(getString(R.string.ManualLogs) + "\n\n" + String.format(getString(R.string.LastProblem), task.getError()));
		button.setText(task.getActionName());
		button2.setText(task.getAction2Name());

		// New listeners on each refresh replace the old ones, leaving one handler per button.
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				task.performAction();
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				task.performAction2();
			}
		});
	}

}
