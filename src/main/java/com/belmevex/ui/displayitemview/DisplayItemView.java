/*
 * ListView adapter for a single DisplayItem, with one row for each of its properties. Rows are
 * drawn by DisplayItemViewProperty wrappers, which are reused through view tags. A tap reaches the
 * OnConfigSelectionListener with group -1, which tells it apart from the group indices of the list
 * adapters. reload asks the list to redraw after configItem or its props change.
 */
package com.belmevex.ui.displayitemview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belmevex.ui.displayitem.DisplayItem;

public class DisplayItemView extends BaseAdapter {

	public DisplayItem configItem;

	protected OnConfigSelectionListener handler;

	protected ListView listView;

	public DisplayItemView(DisplayItem configItem, OnConfigSelectionListener handler) {
		super();
		this.configItem = configItem;
		this.handler = handler;
	}

	public void attach(ListView listView) {
		this.listView = listView;
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (handler != null){
					// Fires for every row here, because this adapter does not override isEnabled
					// to filter on clickable.
					handler.selected(-1, position);
				}
				
			}
		});
		this.listView.setAdapter(this);
	}

	public void attach(View v, int containerId, int listViewId) {
		View containerView = v.findViewById(containerId);
		attach((ListView) containerView.findViewById(listViewId));
	}

	

	@Override
	public int getCount() {
		// configItem must be non-null. Unlike the DisplayItems adapters, there is no null check
		// here.
		return configItem.getProps().size();
	}

	@Override
	public Object getItem(int pos) {
		return configItem.getProps().get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		DisplayItemViewProperty view;
		if (convertView == null) {
			view = new DisplayItemViewProperty(configItem.getProps().get(pos));
		} else {
			view = (DisplayItemViewProperty) convertView.getTag();
			view.prop = configItem.getProps().get(pos);
		}
		
		view.DisplayValue(parent.getContext());
		return view.control;
	}

	public void reload() {
		notifyDataSetChanged();
	}
}
