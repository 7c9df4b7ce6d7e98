/*
 * Wrapper that draws a DisplayItem's group header: its name, plus an optional image to the left.
 * The adapters keep it as the inflated view's tag, so it can be rebound to a different item when
 * the view is recycled.
 */
package com.belmevex.ui.displayitemview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.belmevex.ui.displayitem.DisplayItem;
import com.prinolin.belmevex.R;

public class DisplayItemViewHeader {
	public View control;
	public DisplayItem item;

	public DisplayItemViewHeader(DisplayItem item) {
		super();
		this.item = item;
	}

	protected void createControl(Context context) {
		if (control == null) {
			// Inflated once per wrapper. The tag lets adapters recover this wrapper from a
			// recycled convertView.
			control = View.inflate(context, R.layout.displayitemviewheader, null);
			control.setTag(this);
		}
	}

	public void DisplayValue(Context context) {
		createControl(context);
		TextView name = (TextView) control.findViewById(R.id.itemHeader);
		name.setText(item.getName());
		
		if (item.getImage()!=0){
			Drawable dr= context.getResources().getDrawable(item.getImage());
			// Bounds are 24 by 24 pixels. setCompoundDrawables, unlike the intrinsic-size variant,
			// requires bounds to be set.
			dr.setBounds(0, 0, 24, 24);
			name.setCompoundDrawables(dr, null, null, null);
		}else{
			// The icon is cleared explicitly, so a recycled header does not keep the previous
			// item's image.
			name.setCompoundDrawables(null, null, null, null);
		}
	}
}
