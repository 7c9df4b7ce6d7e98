/*
 * Binds one DisplayItemProperty to a row view, choosing which text views and icons are shown from
 * the property's fields. Every branch sets visibility explicitly, because the view may be recycled
 * from a row in a different state.
 */
package com.belmevex.ui.displayitemview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmevex.ui.displayitem.DisplayItemProperty;
import com.prinolin.belmevex.R;

public class DisplayItemViewProperty {
	public View control;
	public DisplayItemProperty prop;
	/**
	 * Layout inflated for the row. It must contain imageProperty, propertyName, propertyValue,
	 * propertyCommonName and propertyCommonValue.
	 */
	private int viewId;

	public DisplayItemViewProperty(DisplayItemProperty prop) {
		super();
		this.prop = prop;
		viewId = R.layout.displayitemviewproperty;
	}
	
	public DisplayItemViewProperty(DisplayItemProperty prop, int viewId) {
		super();
		this.prop = prop;
		this.viewId = viewId;
	}


	public void DisplayValue(Context context) {
		if (control == null) {
			control = View.inflate(context, viewId, null);
			control.setTag(this);
		}
		DisplayItemProperty property = prop;

		ImageView imgView = (ImageView) control.findViewById(R.id.imageProperty);
		TextView name = (TextView) control.findViewById(R.id.propertyName);

		

		// When a name is present, it shows with the state icon or drawable on its left and the
		// image on its right, and the standalone image view is hidden.
		if (property.name != null) {
			name.setText(property.name);
			name.setVisibility(View.VISIBLE);
			Drawable image=null;
			if (property.imageState!=0){
				image = context.getResources().getDrawable(property.imageState);
				// Bounds -5..19 by 0..24 give a 24-pixel-wide icon shifted 5 pixels left of the
				// text start.
				image.setBounds(-5, 0, 19, 24);
			}

			Drawable image1 = null;
			if (property.image!=0) {
				// Right icon is a square whose side comes from the rightImageSize dimension.
				int size = (int) context.getResources().getDimension(R.dimen.rightImageSize);
				image1 = context.getResources().getDrawable(property.image);
				image1.setBounds(0, 0, size, size);
			}

			// A supplied Drawable replaces the imageState icon on the left, using the same bounds.
			if (property.drawable != null) {
				image = property.drawable;
				image.setBounds(-5, 0, 19, 24);
			}
			name.setCompoundDrawables(image, null, image1, null);
			imgView.setVisibility(View.GONE);
		} else {
			// With no name, only a positive image is shown, in the standalone image view.
			name.setVisibility(View.GONE);
			if (property.image > 0) {
				imgView.setVisibility(View.VISIBLE);
				imgView.setImageDrawable(context.getResources().getDrawable(property.image));
			} else {
				imgView.setVisibility(View.GONE);
			}
		}
		
		
		TextView value = (TextView) control.findViewById(R.id.propertyValue);
		// Value text is shown only when commonName is absent. The commonName branch below handles
		// value display itself.
		if (property.value != null && property.commonName==null) {
			value.setTextColor(context.getResources().getColor(R.color.detailColor));
			value.setText(property.value);
			value.setVisibility(View.VISIBLE);
		} else {
			value.setVisibility(View.GONE);
		}
		
		TextView common = (TextView) control.findViewById(R.id.propertyCommonName);
		TextView commonValue = (TextView) control.findViewById(R.id.propertyCommonValue);
		
		if (property.commonName!=null){
			// With commonName and a value, the name view shows commonName and the value uses the
			// on/off colours. An image of -1 selects the disabled colour.
			if (property.value!= null){
				name.setVisibility(View.VISIBLE);
				name.setText(property.commonName);
				
				value.setVisibility(View.VISIBLE);
				value.setTextColor(context.getResources().getColor(property.image==-1 ? R.color.onOffColorDisabled : R.color.onOffColor));
				value.setText(property.value);
				
				common.setVisibility(View.GONE);
				commonValue.setVisibility(View.GONE);
				
			} else {
				// With commonName and no value, only the commonName text shows, plus the image
				// view when image is positive.
				commonValue.setVisibility(View.GONE);
				value.setVisibility(View.GONE);
				name.setVisibility(View.GONE);
				common.setVisibility(View.VISIBLE);
				common.setText(property.commonName);
				if (property.image > 0) {
					imgView.setVisibility(View.VISIBLE);
					imgView.setImageDrawable(context.getResources().getDrawable(property.image));
				} 
				
			}
		} else {
			common.setVisibility(View.GONE);
			commonValue.setVisibility(View.GONE);			
		}
	}

}
