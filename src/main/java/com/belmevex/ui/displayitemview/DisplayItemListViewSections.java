package com.belmevex.ui.displayitemview;

import android.view.View;
import android.view.ViewGroup;

import com.belmevex.ui.displayitem.DisplayItem;
import com.belmevex.ui.displayitem.DisplayItems;

/**
 * Expandable adapter variant that shows every group always open, with section-style headers. The
 * constructor turns on disableExpanding and preexpanded, so attach expands all groups and header
 * taps do nothing. Only the header view differs from the base class.
 */
public class DisplayItemListViewSections extends DisplayItemListView {

	public DisplayItemListViewSections(DisplayItems items, OnConfigSelectionListener handler) {
		super(items, handler);
		// Set in the constructor so they are in place before attach reads them.
		disableExpanding = true;
		preexpanded = true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		DisplayItem item = items.get(groupPosition);
		DisplayItemViewHeaderSection view;
		if (convertView == null) {
			view = new DisplayItemViewHeaderSection(item);
		} else {
			view = (DisplayItemViewHeaderSection) convertView.getTag();
			view.item = item;
		}
		view.DisplayValue(parent.getContext());
		return view.control;
	}

}
