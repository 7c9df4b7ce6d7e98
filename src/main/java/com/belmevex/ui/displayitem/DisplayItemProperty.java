/*
 * Mutable data for one row; DisplayItemViewProperty reads its fields directly when it binds a row.
 */
package com.belmevex.ui.displayitem;

import android.graphics.drawable.Drawable;

public class DisplayItemProperty {
	public String name;
	public String value;
	public String commonName;
	public int image;
	public Drawable drawable;
	public DisplayItemPropertyHandler handler;
	public boolean clickable;
	public int imageState;
}
