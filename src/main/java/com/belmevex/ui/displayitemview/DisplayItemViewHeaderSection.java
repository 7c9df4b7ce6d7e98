/*
 * Group header for the section-style list: it binds the same way as its parent but inflates the
 * section header layout.
 */
package com.belmevex.ui.displayitemview;

import android.content.Context;
import android.view.View;

import com.belmevex.ui.displayitem.DisplayItem;
import com.prinolin.belmevex.R;

public class DisplayItemViewHeaderSection extends DisplayItemViewHeader {

	public DisplayItemViewHeaderSection(DisplayItem item) {
		super(item);
		this.item = item;
	}

	@Override
	protected void createControl(Context context) {
		if (control == null) {
			control = View.inflate(context, R.layout.displayitemviewheadersection, null);
			control.setTag(this);
		}
	}
}
