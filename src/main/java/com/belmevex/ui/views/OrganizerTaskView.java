/*
 * Renders a status screen for an OrganizerTask and fills every widget again from the task on each
 * refresh. It shows report texts and times, a tick control that calls performAction, and an
 * optional tok section with a token and a progress bar. It also shows connection and roaming
 * status and an on-premise yes/no indicator. When MDM is required, a link replaces the tick and
 * tok controls. Colors and strings come from the task's resources, and setSwitch formats the
 * yes/no or on/off labels.
 */
package com.belmevex.ui.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.OrganizerTask;
import com.belmevex.ui.activities.AgentActivity;
import com.prinolin.belmevex.R;

public class OrganizerTaskView extends BaseTaskView<OrganizerTask> {

	public OrganizerTaskView(AgentActivity activity, BaseTask task) {
		super(activity, task);
	}
	
	@Override
	protected View createSelfView(View parent) {
		return View.inflate(parent.getContext(), R.layout.organizertask, null);
	}

	@Override
	protected void showView(View view) {
		super.showView(view);
		
		TextView header = (TextView)(view.findViewById(R.id.textViewHeader));
		
		TextView details = (TextView)(view.findViewById(R.id.textViewDetails));
		
		TextView report = (TextView)(view.findViewById(R.id.textViewReport));		
		
		header.setText(task.getHeader());
		
		details.setText(task.getDetails());
		
		report.setText(task.getReportText());
		
		TextView time = (TextView)(view.findViewById(R.id.textViewTime));
		
		TextView lastTick = (TextView)(view.findViewById(R.id.textViewLastFailedTick));

		TextView lastTickDate = (TextView)(view.findViewById(R.id.textViewLastFailedTickDate));
		
		ImageView tickImage = (ImageView)(view.findViewById(R.id.imageAction));

		TextView tickButton = (TextView)(view.findViewById(R.id.textViewTick));
		
		RelativeLayout tokLayout = (RelativeLayout)view.findViewById(R.id.layoutTok);
		RelativeLayout tickLayout = (RelativeLayout)view.findViewById(R.id.layoutTick);		
		LinearLayout tokenLayout = (LinearLayout)view.findViewById(R.id.layoutToken);
		
		ImageView tokImage = (ImageView)(view.findViewById(R.id.imageActionTok));

		TextView tokButton = (TextView)(view.findViewById(R.id.textViewTok));
		
		TextView tokenText = (TextView)(view.findViewById(R.id.textViewToken));

		ProgressBar tokProgress = (ProgressBar)(view.findViewById(R.id.progressTok));
		
		time.setText(task.getReportTime());
		lastTickDate.setText(task.getReportFailedTime());
		// On error the last-failed-tick label and date become visible. Otherwise INVISIBLE keeps
		// their space, so the layout does not shift.
		if (task.isErrorStatus()) {
			lastTick.setVisibility(View.VISIBLE);
			lastTickDate.setVisibility(View.VISIBLE);
		} else {
			lastTick.setVisibility(View.INVISIBLE);
			lastTickDate.setVisibility(View.INVISIBLE);
		}
		tickImage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				task.performAction();
			}
		});
		
		// While the task is processing, the time uses backgroundColor instead of textColor and the
		// tick label uses backgroundColorSecondary instead of tickColor.
		time.setTextColor(this.getTask().getResources()
				.getColor(task.isProcessing() ?
						R.color.backgroundColor : R.color.textColor));
		
		tickButton.setTextColor(this.getTask().getResources().getColor(task.isProcessing() ? R.color.backgroundColorSecondary : R.color.tickColor));		
		tickImage.setImageDrawable(task.getTickImage());
		
		// The tok section shows only when the task allows it. While a tok runs, the token row is
		// hidden and the progress bar takes its place; the next refresh after it ends swaps them
		// back.
		if (task.canTok()) {
			tokLayout.setVisibility(View.VISIBLE);
			tokenText.setText(task.getToken());
			tokImage.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {					
					task.tok();
				}
			});	
			// Tapping the token text asks the task to offer copying it.
			tokenText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					task.promptCopy();
					
				}
			});
			tokImage.setImageDrawable(task.getTokImage());
			tokButton.setTextColor(this.getTask().getResources()
					.getColor(task.isToking() ? 
							R.color.backgroundColorSecondary : 
							R.color.tickColor));
			tokenLayout.setVisibility(task.isToking() ? View.INVISIBLE : View.VISIBLE);
			tokProgress.setVisibility(task.isToking() ? View.VISIBLE : View.INVISIBLE);
		} else {
			tokLayout.setVisibility(View.INVISIBLE);
		}
		
		
		TextView connectionNameText = (TextView)(view.findViewById(R.id.connectionName));
		TextView connectionTypeText = (TextView)(view.findViewById(R.id.connectionType));
		connectionNameText.setText(task.getConnectionName());
		// setCompoundDrawables uses the drawable's existing bounds, so the status icon shows left
		// of the text only if the task returns a drawable with bounds set.
		connectionTypeText.setCompoundDrawables(task.getConnectionStatusDrawable(), 
				null, null, null);
		connectionTypeText.setText(task.getConnectionStatusText());
		
		ImageView roamingStatusImage = (ImageView)(view.findViewById(R.id.roamingStatusImage));
		roamingStatusImage.setImageResource(task.isInRoaming() ? 
				R.drawable.roaming_enabled : R.drawable.roaming_disabled);

		TextView onPremiseTitle = (TextView)(view.findViewById(R.id.onpremSince));
		TextView onPremiseSwitchText = (TextView)(view.findViewById(R.id.onpremSinceStatus));
		// Passing true selects the Yes/No labels instead of On/Off.
		setSwitch(task.isOnPremise(), onPremiseSwitchText, true);
		onPremiseTitle.setText(task.getOnPremiseDate());
		
		TextView textViewMdm = (TextView)view.findViewById(R.id.textViewMdm);
		// This block runs after the tok block, so when MDM is required GONE overrides whatever
		// canTok chose. Otherwise the tok layout keeps that choice, and only the tick layout is
		// made visible.
		if (task.isMdmRequired()) {
			tickLayout.setVisibility(View.GONE);
			tokLayout.setVisibility(View.GONE);
			textViewMdm.setVisibility(View.VISIBLE);
			textViewMdm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					task.installMmd();
				}
			});
		} else {
			tickLayout.setVisibility(View.VISIBLE);
			textViewMdm.setVisibility(View.GONE);

		}
	}
	
	/**
	 * Example: on=true with isYesNo=true gives LabelYes in onOffColor, and on=false with
	 * isYesNo=false gives LabelOff in onOffColorDisabled.
	 */
	private void setSwitch(boolean on, TextView view, boolean isYesNo) {
		if (on) {
			view.setTextColor(task.getResources().getColor(R.color.onOffColor));				
			view.setText(task.getResources().getString(isYesNo ? 
					R.string.LabelYes :
					R.string.LabelOn));
		} else {
			view.setTextColor(task.getResources().getColor(R.color.onOffColorDisabled));
			view.setText(task.getResources().getString(isYesNo ? 
					R.string.LabelNo :
					R.string.LabelOff));
		}
	}		
}
