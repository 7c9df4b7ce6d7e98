/*
 * Model for one titled group of rows, holding a name, an optional header image resource and an
 * ordered list of DisplayItemProperty rows. The adapters in the view package render each row and
 * each group header. Rows added through addAction are marked clickable, while rows from addProp
 * stay unclickable. Because of this, adapters enable only action rows for selection.
 */
package com.belmevex.ui.displayitem;

import android.graphics.drawable.Drawable;

import com.prinolin.belmevex.R;

import java.util.ArrayList;

public class DisplayItem {
	private ArrayList<DisplayItemProperty> props = new ArrayList<DisplayItemProperty>();
	private String name;
	private int image;
	private int imageState;
	private boolean editable;
	
	/**
	 * Action with no value text and the default action image. It chains to the four-argument form
	 * with value null.
	 */
	public DisplayItemProperty addAction( String name, int imageState){
		return addAction(name,imageState, R.drawable.action);
	}
	
	public DisplayItemProperty addAction( String name, String value){
		return addAction(name,value, 0, R.drawable.action);
	}
	/**
	 * Parameter order here is imageState, then image, which is the reverse of addProp's image,
	 * then imageState. Swapping them puts the left state icon and the right icon on the wrong
	 * sides.
	 */
	public DisplayItemProperty addAction( String name, int imageState, int image){
		return addAction(name,null,imageState,image);
	}
	
	public DisplayItemProperty addAction( String name, String value, int imageState){
		return addAction(name,value, imageState,R.drawable.action);
	}
	/**
	 * Every action overload ends here, so this is the only place that sets clickable to true. For
	 * example, addAction("Sync", "on") stores value "on", imageState 0 and the default action
	 * image.
	 */
	public DisplayItemProperty addAction( String name, String value, int imageState, int image){
		DisplayItemProperty prop = new DisplayItemProperty();
		prop.name=name;
		prop.value=value;
		prop.image=image;
		prop.imageState=imageState;
		prop.clickable = true;
		props.add(prop);
		return prop;
	}

	public DisplayItemProperty addProp( String name, String value, int image){
		return addProp(name,value, image,0);
	}
		
	
	/**
	 * Plain read-only row with clickable left false. An image or imageState of 0 means no icon is
	 * drawn.
	 */
	public DisplayItemProperty addProp( String name, String value, int image, int imageState){
		DisplayItemProperty prop = new DisplayItemProperty();
		prop.name=name;
		prop.value=value;
		prop.image=image;
		prop.imageState=imageState;
		props.add(prop);
		return prop;
	}
	
	/**
	 * Row with a ready-made Drawable. The renderer draws it on the left and lets it override any
	 * imageState icon.
	 */
	public DisplayItemProperty addProp( String name, String value, Drawable drawable){
		DisplayItemProperty prop = new DisplayItemProperty();
		prop.name=name;
		prop.value=value;
		prop.drawable=drawable;
		props.add(prop);
		return prop;
	}
	
	
	public DisplayItemProperty addProp( String name, String value){
		return addProp(name,value, 0);
	}
	
	public ArrayList<DisplayItemProperty> getProps() {
		return props;
	}
	public void setProps(ArrayList<DisplayItemProperty> props) {
		this.props = props;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getImage() {
		return image;
	}
	public void setImage(int image) {
		this.image = image;
	}

	public int getImageState() {
		return imageState;
	}

	public void setImageState(int imageState) {
		this.imageState = imageState;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}


}
