/*
 * Shows the WifiStatusTask's message and its list of Wi-Fi items, and runs an item's handler when
 * it is selected. The message is set again on every showView. The list adapter is built once, and
 * later calls redraw it and request a new layout.
 */
package com.belmevex.ui.views;

import android.view.View;
import android.widget.TextView;

import com.belmevex.application.Logger;
import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.WifiStatusTask;
import com.belmevex.ui.activities.AgentActivity;
import com.belmevex.ui.displayitem.DisplayItemPropertyHandler;
import com.belmevex.ui.displayitemview.DisplayItemListViewSimple;
import com.belmevex.ui.displayitemview.OnConfigSelectionListener;
import com.prinolin.belmevex.R;

/**
 * WifiStatusView<br/>
 * Shows the wifi status message and the list of wifi related items.
 *
 */
public class WifiStatusView extends BaseTaskView<WifiStatusTask> {
	private DisplayItemListViewSimple adapter;
	public WifiStatusView(AgentActivity activity, BaseTask task) {
		super(activity, task);
	}

	@Override
	protected View createSelfView(View parent) {
		Logger.dbg(this, "Creating");
		return View.inflate(parent.getContext(), R.layout.wifiview, null);
	}
	
	@Override
	protected void showView( View view) {
		super.showView(view);
		((TextView)view.findViewById(R.id.wifiMessage)).setText(task.getMessageText());
		if (adapter == null){
			// Selection looks up the group, then the property, in the task's current data, and
			// calls its handler if one is set.
			adapter = new DisplayItemListViewSimple(task.getData(), new OnConfigSelectionListener() {
				
				@Override
				public void selected(int groupIndex, int propIndex) {	
					DisplayItemPropertyHandler handler = task.getData().get(groupIndex).getProps().get(propIndex).handler;
					// Items without a handler do nothing when selected.
					if (handler!= null){
						handler.onClick();
					}
				}
			});
			adapter.attach(view, R.id.actionsView, R.id.listView);
		}else{
			Logger.dbg(this, "Refresh");
			// Later shows redraw the existing adapter, then ask the actions container and the root
			// to lay out again so a changed list size is applied.
			adapter.notifyDataSetChanged();
			View list = view.findViewById(R.id.actionsView);
			list.requestLayout();
			view.requestLayout();
		}
		
	}

}
