/*
 * Shows the SystemTask's operations as a grouped list and runs an item's handler when it is
 * selected. The first showView builds and attaches the adapter, and later calls only ask it to
 * redraw.
 */
package com.belmevex.ui.views;

import android.view.View;

import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.SystemTask;
import com.belmevex.ui.activities.AgentActivity;
import com.belmevex.ui.displayitem.DisplayItemPropertyHandler;
import com.belmevex.ui.displayitemview.DisplayItemListViewSimple;
import com.belmevex.ui.displayitemview.OnConfigSelectionListener;
import com.prinolin.belmevex.R;

/**
 * SystemTaskView<br/>
 * Shows the list of operations that are available in the system.
 *
 */
public class SystemTaskView extends BaseTaskView<SystemTask> {
	private DisplayItemListViewSimple adapter;
	public SystemTaskView(AgentActivity activity, BaseTask task) {
		super(activity, task);
	}
	

	@Override
	protected View createSelfView(View parent) {
		return View.inflate(parent.getContext(), R.layout.systemtask, null);
	}
	
	@Override
	protected void showView( View view) {
		super.showView(view);
		if (adapter == null){
			// The selection callback looks up the item in the task's current data using the group
			// and property indexes it receives.
			adapter = new DisplayItemListViewSimple(task.getData(), new OnConfigSelectionListener() {
				
				@Override
				public void selected(int groupIndex, int propIndex) {	
					DisplayItemPropertyHandler handler = task.getData().get(groupIndex).getProps().get(propIndex).handler;
					// Items without a handler ignore taps.
					if (handler!=null){
						handler.onClick();
					}
				}
			});
			adapter.attach(view, R.id.actionsView, R.id.listView);
		}else{
			// Later shows reuse the adapter built on the first call and only redraw it, without
			// rebuilding it.
			adapter.notifyDataSetChanged();
		}

	}
	
}
