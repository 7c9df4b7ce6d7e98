/*
 * Shows a DeactivateTask's description and action label and sends button presses to
 * task.performAction, filling the view again from the task on each refresh.
 */
package com.belmevex.ui.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.DeactivateTask;
import com.belmevex.ui.activities.AgentActivity;
import com.prinolin.belmevex.R;

public class DeactivateTaskView extends BaseTaskView<DeactivateTask> {

	public DeactivateTaskView(AgentActivity activity, BaseTask task) {
		super(activity, task);
	}
	
	@Override
	protected View createSelfView(View parent) {		
		return View.inflate(parent.getContext(), R.layout.deactivatetask, null);
	}
	
	@Override
	protected void showView(View view) {
		super.showView(view);
		
		TextView textView = (TextView)view.findViewById(R.id.textViewHeader);
		Button button = (Button)view.findViewById(R.id.buttonAction);
		
		textView.setText(task.getDescription());
		button.setText(task.getActionText());
		// setOnClickListener replaces the earlier listener, so running showView again on each
		// refresh still leaves a single handler.
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				task.performAction();
			}
		});		
	}
}
