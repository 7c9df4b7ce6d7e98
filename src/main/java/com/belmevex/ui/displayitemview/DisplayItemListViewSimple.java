/*
 * Flat ListView adapter that shows only the properties of the first DisplayItem in a DisplayItems
 * list. Any later groups are ignored. Rows are drawn by DisplayItemViewProperty wrappers, which
 * are reused through view tags. The row layout is either the default property layout or one the
 * caller supplies. A row tap reaches the OnConfigSelectionListener as group 0 and the row
 * position, so callers can use the same handler as the expandable adapter.
 */
package com.belmevex.ui.displayitemview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belmevex.ui.displayitem.DisplayItem;
import com.belmevex.ui.displayitem.DisplayItemProperty;
import com.belmevex.ui.displayitem.DisplayItems;
import com.prinolin.belmevex.R;

public class DisplayItemListViewSimple extends BaseAdapter {

	public DisplayItems items;

	public boolean disableExpanding;
	public boolean preexpanded;
	protected OnConfigSelectionListener handler;
	/**
	 * Layout resource inflated for each row. The layout must contain the view ids that
	 * DisplayItemViewProperty looks up.
	 */
	private int childViewId = 0;
	

	protected ListView listView;

	
	public DisplayItemListViewSimple(DisplayItems items, OnConfigSelectionListener handler) {
		super();
		this.items = items;
		this.handler = handler;
		childViewId = R.layout.displayitemviewproperty; 
	}
	
	public DisplayItemListViewSimple(DisplayItems items, OnConfigSelectionListener handler, int childViewId) {
		super();
		this.items = items;
		this.handler = handler;
		this.childViewId = childViewId;
	}

	public void attach(ListView listView) {
		this.listView = listView;
		this.listView.setAdapter(this);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (handler != null){
					// Group is always reported as 0, matching the single group this adapter shows.
					handler.selected(0, position);
				}
			}
		});
	}

	public void attach(View v, int containerId, int listViewId) {
		View containerView = v.findViewById(containerId);
		attach((ListView) containerView.findViewById(listViewId));
	}

	

	@Override
	public int getCount() {
		// A null list gives a count of 0. Otherwise the count is the size of the first group's
		// props.
		return items != null ? items.get(0).getProps().size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return items.get(0).getProps().get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}


	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		DisplayItemViewProperty view;
		// The row's property is looked up before the recycle check, so a fresh view and a reused
		// view bind the same object.
		DisplayItemProperty item = items.get(0).getProps().get(pos);
		if (convertView == null) {
			view = new DisplayItemViewProperty(item, childViewId);
		} else {
			view = (DisplayItemViewProperty) convertView.getTag();
			view.prop = item;
		}
		view.DisplayValue(parent.getContext());
		return view.control;
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		DisplayItemProperty prop = items.get(0).getProps().get(position);
		return prop.clickable;
	}


	public void reload() {
		notifyDataSetChanged();
	}

}
