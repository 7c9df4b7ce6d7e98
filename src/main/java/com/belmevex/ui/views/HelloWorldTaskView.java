/*
 * Shows a HelloWorldTask's information text under a header image, with the action image,
 * description and button hidden. The button is still wired to onClick, which calls performAction
 * for buttonAction.
 */
package com.belmevex.ui.views;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.HelloWorldTask;
import com.belmevex.ui.activities.AgentActivity;
import com.prinolin.belmevex.R;

public class HelloWorldTaskView extends BaseTaskView<HelloWorldTask> {

	public HelloWorldTaskView(AgentActivity activity, BaseTask task) {
		super(activity, task);
	}
	
	@Override
	protected View createSelfView(View parent) {		
		return View.inflate(parent.getContext(), R.layout.helloworldtask, null);
	}
	@Override
	protected void showView(View view) {
		super.showView(view);		
		Button button = (Button)view.findViewById(R.id.buttonAction);
		
		TextView headerView = (TextView)view.findViewById(R.id.textViewHeader);
		TextView descriptionView = (TextView)view.findViewById(R.id.textViewDescription);
		
		ImageView imageHeaderView = (ImageView)view.findViewById(R.id.imageHeader);
		ImageView imageView = (ImageView)view.findViewById(R.id.imageAction);
		
		headerView.setText(task.getInformation());
		imageHeaderView.setVisibility(View.VISIBLE);
		
		// GONE rather than INVISIBLE, so the hidden parts take no layout space and the header
		// stands alone.
		imageView.setVisibility(View.GONE);
		descriptionView.setVisibility(View.GONE);		
		button.setVisibility(View.GONE);
		
		button.setOnClickListener(this);
	}	
	
	/**
	 * Overrides the base onClick without the annotation. Only buttonAction's id does anything.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonAction:	
			task.performAction();
			break;
		}

	}
}
