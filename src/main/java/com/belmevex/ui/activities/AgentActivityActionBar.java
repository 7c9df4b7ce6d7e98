/*
 * Drives the custom action bar view inside the activity layout. show makes it visible, sets the
 * back arrow and menu icon visibility and the title, and wires clicks to the activity's back
 * handling and to onOptionsItemSelected(null), which AgentActivity treats as a side-menu toggle;
 * hide collapses it with GONE.
 */
package com.belmevex.ui.activities;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinolin.belmevex.R;

public class AgentActivityActionBar {
	private Activity activity;

	public AgentActivityActionBar(Activity activity) {
		this.activity = activity;
	}

	public void show(boolean canGoBack, boolean canOpenMenu, boolean hasMenu, String title) {
		// Views are looked up on each call, so the activity's content view must already be set.
		View bar = activity.findViewById(R.id.actionBarView);
		bar.setVisibility(View.VISIBLE);

		Button goBack = (Button)bar.findViewById(R.id.buttonBack);
		ImageView imgBack = (ImageView)bar.findViewById(R.id.imageBack);
		TextView textViewHeader = (TextView)bar.findViewById(R.id.textViewHeader);
		ImageView imageMenu = (ImageView)bar.findViewById(R.id.imageMenu);


		// The back Button is always hidden; the arrow image is the visible back control, though
		// both get the same listener.
		goBack.setVisibility(View.GONE);
		imgBack.setVisibility(canGoBack ? View.VISIBLE : View.GONE);
		imageMenu.setVisibility(!hasMenu ? View.GONE : View.VISIBLE);
		textViewHeader.setText(title);
		
		// setOnClickListener replaces earlier listeners, so repeated show calls do not stack
		// handlers.
		View.OnClickListener backClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		};
		
		goBack.setOnClickListener(backClickListener);
		imgBack.setOnClickListener(backClickListener);
		// A null item is the signal AgentActivity uses to toggle its side menu.
		imageMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onOptionsItemSelected(null);				
			}
		});
		
	}

	public void hide() {
		View bar = activity.findViewById(R.id.actionBarView);
		bar.setVisibility(View.GONE);
	}	
}
