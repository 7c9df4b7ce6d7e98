/*
 * Adapter that turns a DisplayItems list into an expandable list, with each DisplayItem as a group
 * and its properties as children. Rows are drawn by DisplayItemViewHeader and
 * DisplayItemViewProperty wrappers, which are stored as view tags and reused when views are
 * recycled. attach binds the adapter and its click listeners to an ExpandableListView. A child
 * click is forwarded to the OnConfigSelectionListener as a pair of group and child indices.
 */
package com.belmevex.ui.displayitemview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.belmevex.ui.displayitem.DisplayItem;
import com.belmevex.ui.displayitem.DisplayItemProperty;
import com.belmevex.ui.displayitem.DisplayItems;

public class DisplayItemListView extends BaseExpandableListAdapter {

	public DisplayItems items;

	/**
	 * Returned from the group click listener. When true, the click is consumed and tapping a
	 * header does not expand or collapse the group.
	 */
	public boolean disableExpanding;
	/**
	 * Read only inside attach, so it must be set before attach to take effect.
	 */
	public boolean preexpanded;
	protected OnConfigSelectionListener handler;

	protected ExpandableListView listView;

	public DisplayItemListView(DisplayItems items, OnConfigSelectionListener handler) {
		super();
		this.items = items;
		this.handler = handler;
	}

	public void attach(ExpandableListView listView) {
		this.listView = listView;
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (handler != null) {
					handler.selected(groupPosition, childPosition);
				}
				// Returns true even when no handler is set, so the list treats every child click
				// as handled.
				return true;
			}
		});

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return disableExpanding;
			}
		});

		// Groups are expanded only after the adapter is set, because expandGroup works on the
		// groups the adapter supplies.
		this.listView.setAdapter(this);
		if (preexpanded) {
			for (int i = 0; i < items.size(); i++) {
				listView.expandGroup(i);
			}
		}
	}

	/**
	 * Finds the container view inside v, then finds the list view inside that container.
	 */
	public void attach(View v, int containerId, int listViewId) {
		View containerView = v.findViewById(containerId);
		attach((ExpandableListView) containerView.findViewById(listViewId));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition).getProps().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		DisplayItemProperty item = items.get(groupPosition).getProps().get(childPosition);
		DisplayItemViewProperty view;
		// A new row creates a wrapper that inflates its own view. A recycled view carries its
		// wrapper as the tag, so only the bound property is swapped before the view is redrawn.
		if (convertView == null) {
			view = new DisplayItemViewProperty(item);
		} else {
			view = (DisplayItemViewProperty) convertView.getTag();
			view.prop = item;
		}
		view.DisplayValue(parent.getContext());
		return view.control;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return items.get(groupPosition).getProps().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// A null list gives zero groups. The other methods index into items directly.
		return items == null ? 0 : items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		DisplayItem item = items.get(groupPosition);
		DisplayItemViewHeader view;
		if (convertView == null) {
			view = new DisplayItemViewHeader(item);
		} else {
			view = (DisplayItemViewHeader) convertView.getTag();
			view.item = item;
		}
		view.DisplayValue(parent.getContext());
		return view.control;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		DisplayItemProperty prop = items.get(groupPosition).getProps().get(childPosition);
		return prop.clickable;
	}

	/**
	 * Called after items or their props change, so the list rebuilds its rows.
	 */
	public void reload() {
		notifyDataSetChanged();
	}

}
