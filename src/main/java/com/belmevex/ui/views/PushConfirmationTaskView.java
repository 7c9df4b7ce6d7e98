/*
 * Shows a confirmation request held by a PushConfirmationTask: the request's header and message,
 * two buttons whose labels and actions come from the task, and a list of detail items. showView
 * can run many times on the same view. The first call builds and attaches the list adapter, and
 * later calls redraw it and request a new layout.
 */
package com.belmevex.ui.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belmevex.application.Logger;
import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.PushConfirmationTask;
import com.belmevex.device.networking.protocol.ConfirmationRequestData;
import com.belmevex.ui.activities.AgentActivity;
import com.belmevex.ui.displayitemview.DisplayItemListViewSimple;
import com.prinolin.belmevex.R;

/**
 * Push Confirmation Task view<br/>
 *  Shows a push confirmation task - used when the push task or some other task requests confirmation of some sort.
 */
public class PushConfirmationTaskView extends BaseTaskView<PushConfirmationTask> {
	/**
	 * Null until the first showView. After that it is kept, so later shows refresh it instead of
	 * attaching a second adapter.
	 */
	private DisplayItemListViewSimple adapter;
	public PushConfirmationTaskView(AgentActivity activity, BaseTask task) {
		super(activity, task);
	}
	
	@Override
	protected View createSelfView(View parent) {
		return View.inflate(parent.getContext(), R.layout.pushconfirmationtask, null);
	}
	
	@Override
	protected void showView( View view) {
		super.showView(view);
		
		// Read again on every show, so the header and message follow the task's current request.
		ConfirmationRequestData request = task.getRequest();
		
		TextView header = (TextView)view.findViewById(R.id.textViewHeader);
		TextView description = (TextView)view.findViewById(R.id.textViewDesccription);
		Button btn1 =  (Button)view.findViewById(R.id.buttonAction1);
		Button btn2 =  (Button)view.findViewById(R.id.buttonAction2);
		
		header.setText(request.NotificationHeader);
		description.setText(request.NotificationMessage);
		btn1.setText(task.getButton1Text());
		// Setting the listeners on each show replaces the previous ones, so each tap calls its
		// task action once.
		btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				task.performAction1();
				
			}
		});
		btn2.setText(task.getButton2Text());
		btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				task.performAction2();
				
			}
		});
		// The first show attaches the detail list to the pushDetailsView container with no
		// selection listener, so taps on its rows do nothing here.
		if (adapter == null){
			adapter = new DisplayItemListViewSimple(task.getData(),null, R.layout.pushitemviewproperty);
			adapter.attach(view, R.id.pushDetailsView, R.id.listView);
		}else{
			Logger.dbg(this, "Refresh");
			// Later shows redraw the existing adapter, then ask the details container and the root
			// to lay out again so a change in list height is applied.
			adapter.notifyDataSetChanged();
			View pushDetails = view.findViewById(R.id.pushDetailsView);
			pushDetails.requestLayout();
			view.requestLayout();
		}
	}
}
