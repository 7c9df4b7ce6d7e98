/*
 * A touch listener that records the points of each drag, turns them into a list of direction
 * changes, and reports which configured shape that list begins with. ACTION_DOWN starts a new
 * point list, ACTION_MOVE adds to it, and ACTION_UP runs doDetect and passes the index of the
 * matching shape to the listener. The instance initializer loads the two default shapes. The
 * two-argument constructor or setDesiredShape can replace them.
 */
package com.belmevex.ui.views;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Shape Recognizer <br/>
 * Used for recognizing shapes, currently supporting arrows swipe in the direction of  left - up - right and  left - up - left - right - up - left
 */
public class ShapeRecognizer implements View.OnTouchListener {
	public interface ShapeRecognizerListener{
		/**
		 * The argument is the position of the matched shape in desiredShapes.
		 */
		void onDetected(int detctedShapeIndex);
	}
	
	
	public enum DetectDirection{
		DetectDirectionNone,
		DetectDirectionLeft,
		DetectDirectionRight,
		DetectDirectionUp,
		DetectDirectionDown
	}
	private ShapeRecognizerListener listener;
	private ArrayList<PointF> points;
	/**
	 * Written by doDetect. It is only meaningful when doDetect returns true, because after a
	 * failed search it equals the number of shapes.
	 */
	private int detectedShape;
	
	public ShapeRecognizer(ShapeRecognizerListener listener){
		this.listener=listener;
	}
	
	private boolean doDetect(){
	
		boolean detected = false;
		// Fewer than two points give no movement, so the result is false.
		if (points.size()>1){
			ArrayList<DetectDirection> direction = new ArrayList<ShapeRecognizer.DetectDirection>();
			// The direction of the current run. It stays None only until the first segment is
			// seen.
			DetectDirection detectDirection = DetectDirection.DetectDirectionNone;
			
			PointF lastIttr = points.get(0);
			for(int i =1;i<points.size();i++){
				PointF p= points.get(i);
				
				float xDelta = p.x - lastIttr.x;
				float yDelta = p.y - lastIttr.y;
				// Minimum change in event coordinates needed to register a turn. Smaller wobbles
				// keep the current direction.
				float mSlop = 15.0f;
				// In a horizontal run, a step that keeps going the same way or is flat turns
				// vertical only when its vertical change is over 15. A reversal needs a horizontal
				// change over 15. For example, in a Left run, dx=-3 and dy=-20 adds Up, while
				// dx=+10 and dy=0 is ignored.
				switch(detectDirection){
					case DetectDirectionLeft:
						if (xDelta <=0){
							if (Math.abs(yDelta) > mSlop){
								detectDirection = yDelta>0 ? DetectDirection.DetectDirectionDown : DetectDirection.DetectDirectionUp;
								direction.add(detectDirection);
							}
						}else{
							if (Math.abs(xDelta)>mSlop){
								detectDirection = DetectDirection.DetectDirectionRight;
								direction.add(detectDirection);
							}
						}
						break;
					case DetectDirectionRight:
						if (xDelta >=0){
							if (Math.abs(yDelta) > mSlop){
								detectDirection = yDelta>0 ? DetectDirection.DetectDirectionDown : DetectDirection.DetectDirectionUp;
								direction.add(detectDirection);
							}
						}else{
							if (Math.abs(xDelta)>mSlop){
								detectDirection = DetectDirection.DetectDirectionLeft;
								direction.add(detectDirection);
							}
						}
						break;
					// Vertical runs mirror the horizontal ones. Screen y grows downward, so a
					// negative yDelta means Up.
					case DetectDirectionUp:
						if (yDelta <=0){
							if (Math.abs(xDelta) > mSlop){
								detectDirection = xDelta>0 ? DetectDirection.DetectDirectionRight : DetectDirection.DetectDirectionLeft;
								direction.add(detectDirection);
							}
						}else{
							if (Math.abs(yDelta)>mSlop){
								detectDirection = DetectDirection.DetectDirectionDown;
								direction.add(detectDirection);
							}
						}
						break;
					case DetectDirectionDown:
						if (yDelta >=0){
							if (Math.abs(xDelta) > mSlop){
								detectDirection = xDelta>0 ? DetectDirection.DetectDirectionRight : DetectDirection.DetectDirectionLeft;
								direction.add(detectDirection);
							}
						}else{
							if (Math.abs(yDelta)>mSlop){
								detectDirection = DetectDirection.DetectDirectionUp;
								direction.add(detectDirection);
							}
						}
						break;
					// The first segment is always recorded, with no slop, along its larger axis.
					// For example, dx=-2 and dy=1 gives Left. A tie goes to the vertical axis.
					default:
						if (Math.abs(xDelta)>Math.abs(yDelta)){
							detectDirection= xDelta>0 ? DetectDirection.DetectDirectionRight : DetectDirection.DetectDirectionLeft;
						}else{
							detectDirection = yDelta>0 ? DetectDirection.DetectDirectionDown : DetectDirection.DetectDirectionUp;
						}
						direction.add(detectDirection);
						break;
						
				}
				
				// Deltas are measured between consecutive samples, not from the last turn. A turn
				// only registers when a single step between samples passes the slop.
				lastIttr = p;
			}
			// Shapes are tried in list order and the first match wins, so earlier shapes take
			// priority. Extra directions after the matched part are allowed: Left, Up, Right, Down
			// matches shape 0.
			detectedShape = 0;
			// A shape matches when the detected directions start with its directions
			for(ArrayList<DetectDirection> desiredShape : desiredShapes ){
				detected=false;
				if (direction.size()>=desiredShape.size()){
					
						detected = true;
						for(int j=0;j<desiredShape.size();j++){
							DetectDirection desired = desiredShape.get(j);
							if (desired!=direction.get(j)){
								detected = false;
								break;
							}
									
							
						}
				}
				if (detected){
					break;
				}
				detectedShape++;
			}
			
		}
		return detected;
	}



	/**
	 * Index 0 among the defaults: left, then up, then right.
	 */
	public static ArrayList<DetectDirection> defaultDetectShape(){
		ArrayList<DetectDirection> desired = new ArrayList<ShapeRecognizer.DetectDirection>();

		desired.add(DetectDirection.DetectDirectionLeft);
		desired.add(DetectDirection.DetectDirectionUp);
		desired.add(DetectDirection.DetectDirectionRight);
		return desired;
	}
	/**
	 * Filled by the instance initializer before either constructor body runs. The one-argument
	 * constructor keeps the defaults.
	 */
	private ArrayList<ArrayList<DetectDirection>> desiredShapes;
	/**
	 * Index 1 among the defaults. Its third step is Left, so it cannot also match shape 0.
	 */
	public static ArrayList<DetectDirection> defaultSecondaryShape(){
		ArrayList<DetectDirection> desired = new ArrayList<ShapeRecognizer.DetectDirection>();

		desired.add(DetectDirection.DetectDirectionLeft);
		desired.add(DetectDirection.DetectDirectionUp);
		desired.add(DetectDirection.DetectDirectionLeft);
		desired.add(DetectDirection.DetectDirectionRight);
		desired.add(DetectDirection.DetectDirectionUp);
		desired.add(DetectDirection.DetectDirectionLeft);
		return desired;
	}

	/**
	 * Returns the live list, so changes to it affect later detections.
	 */
	public ArrayList<ArrayList<DetectDirection>> getDesiredShapes(){
		return desiredShapes;
	}

	public ShapeRecognizer(ShapeRecognizerListener listener, ArrayList<ArrayList<DetectDirection>> desiredShapes) {
		this.listener = listener;
		this.desiredShapes = desiredShapes;
	}

	{
		// Java runs this initializer before the constructor bodies, so the two-argument
		// constructor overwrites these defaults with its argument.
		desiredShapes = new ArrayList<ArrayList<DetectDirection>>();
		desiredShapes.add(defaultDetectShape());
		desiredShapes.add(defaultSecondaryShape());
	}
	public void setDesiredShape(ArrayList<ArrayList<DetectDirection>> desiredShapes){
		this.desiredShapes = desiredShapes;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// A new list for each gesture. The down position itself is not stored, so the
				// first point is the first move.
				points = new ArrayList<PointF>();
				break;
			case MotionEvent.ACTION_MOVE:
				if (points!=null){
					PointF point = new PointF(event.getX(),event.getY());
					points.add(point);
				}
				break;
			case MotionEvent.ACTION_UP:
				// points is null when an up event arrives without a preceding down, and then
				// nothing is detected.
				if (points!=null){
					if (doDetect()){
						if (listener!=null){
							listener.onDetected(detectedShape);
						}
					}
					
					
				}
				// Cleared after every up event, so move events before the next down event are
				// ignored.
				points=null;
				break;
			
		}
		// Every event is consumed, including those the switch does not handle.
		return true;
	}
}
