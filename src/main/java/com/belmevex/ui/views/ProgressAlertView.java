/*
 * Builds Android AlertDialogs in two modes: a progress dialog whose content is an inflated view
 * with a message and an optional cancel button, and a titled message box with an OK or Dismiss
 * button plus, when asking, a No or Cancel button. Both public entry points go through
 * createAlertDialog, which picks one of two builder-preparation helpers and then adds a show
 * listener that can resize the window. Outside touches are blocked in both modes. In progress mode
 * a ProgressAlertView instance owns the content view and forwards its button tap to the caller's
 * cancel listener.
 */
package com.belmevex.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.belmevex.application.Logger;
import com.belmevex.application.interfaces.MsgBoxResonseHandler;
import com.prinolin.belmevex.R;

public class ProgressAlertView  implements OnClickListener{
	/**
	 * Static, so every instance shares it. onClick passes this value to the cancel listener, not
	 * the dialog built by createAlertDialog.
	 */
	public static DialogInterface alert=null;
	private final Context context;
	private final String message;
	private final Boolean cancellable;
	private final OnCancelListener onCancel;
	/**
	 * Builds a progress-mode dialog and shows it at once. The dialog is returned so the caller can
	 * dismiss it when the work ends.
	 */
	public static AlertDialog showProgress(Context context, String message, boolean cancellable,OnCancelListener onCancel){
		AlertDialog d = createProgressDialog(context, message, cancellable, onCancel);
		if (d!=null){
			d.show();
		}
		return d;
	}
	private static AlertDialog createProgressDialog(Context context, String message, boolean cancellable,OnCancelListener onCancel){
		// titleVisible=false selects the progress branch, so title, ask, noText, response and
		// onDismiss play no part on this path.
		return ProgressAlertView.createAlertDialog(context ,null, message,false,false, null,false,  cancellable, onCancel,null );
	}
	public static AlertDialog createAlert(Context context, String title, String message,boolean ask, boolean noText, MsgBoxResonseHandler response, DialogInterface.OnDismissListener onDismiss){
		// titleVisible=true selects the message-box branch, which never uses a cancel listener and
		// is never cancelable here.
		return ProgressAlertView.createAlertDialog(context,title, message, true,ask, response, noText,  false, null, onDismiss);
	}
	private static AlertDialog createAlertDialog(Context context, String title, String message, boolean titleVisible,boolean ask, MsgBoxResonseHandler response, boolean noText, boolean cancellable ,OnCancelListener onCancel, DialogInterface.OnDismissListener onDismiss){
	    AlertDialog.Builder builder=new AlertDialog.Builder(context);
		// titleVisible is the only mode switch. The message-box path ignores cancellable and
		// onCancel, and the progress path ignores title, response and onDismiss.
		if (titleVisible){
			
			ProgressAlertView.prepareAlertBuilder(context, title, message, ask, response,noText, onDismiss,  builder);
			}else{
			ProgressAlertView.prepareProgressBuilder(context,message, cancellable, onCancel, builder);
		}
		final AlertDialog alertDialog = builder.create();
				
		// Runs once the dialog is on screen, after the builder has produced the window.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				int viewWidth = alertDialog.getWindow().getDecorView().getWidth();
			    int viewHight = alertDialog.getWindow().getDecorView().getHeight();
			    // The decor view has not been measured yet, so size the window from the screen width
			    if (viewHight == 0){
			           int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
			           // For a 1080-pixel-wide screen this gives an 880 by 500 pixel window. The
			           // screen is read from system resources, not from the dialog's context.
			           alertDialog.getWindow().setLayout(screenWidth-200, 500);
			    	
			    }
			    Logger.msg(this, "Displaying progress with width: "+ viewWidth + " and height: " + viewHight);
				
			} 
		});
		
		
		// Applies in both modes. In progress mode, whether the back key cancels still follows the
		// builder's cancelable flag.
		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;
	}
	
	private static void prepareProgressBuilder(Context context, String message,boolean cancellable, OnCancelListener onCancel, AlertDialog.Builder builder){
		ProgressAlertView dialogView = new ProgressAlertView(context, message,cancellable,onCancel); 
		builder.setView(dialogView.createView());
		builder.setCancelable(cancellable);
		builder.setOnCancelListener(onCancel);
		
	}
	
	private static void prepareAlertBuilder(Context context, String title, String message,boolean ask, final MsgBoxResonseHandler response, boolean noText, final OnDismissListener onDismiss, AlertDialog.Builder builder){
		builder.setTitle(title);
		builder.setMessage(message);
		// ask picks the label: Ok when asking a question, Dismiss for a plain notice.
		builder.setPositiveButton(context.getResources().getString(ask ?  R.string.text_Ok : R.string.Dismiss), new AlertDialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// onDismiss runs here, before the response, so the dialog's dismiss listener is dropped.
				((AlertDialog) dialog).setOnDismissListener(null);
				// Calls onDismiss directly, so it must be non-null whenever this button can be
				// tapped.
				onDismiss.onDismiss(dialog);
				if (ask && response!=null){
					// Reports 1 to the handler, and only in ask mode. A plain notice never calls
					// the handler.
					response.msgButtonClick(1);
				}
			}
		});
		if (ask){
			// noText picks No instead of Cancel. The empty handler means a negative tap only
			// closes the dialog: the handler is not called, and the dismiss listener set below
			// runs.
			builder.setNegativeButton(context.getResources().getString(noText ? R.string.no_text : R.string.Cancel), new AlertDialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					
					
				}
			});
		}
		
		
		// Covers every close except the positive button, which clears this listener first so
		// onDismiss runs once.
		builder.setOnDismissListener(onDismiss);
	}
	
	public ProgressAlertView(Context context, String message,Boolean cancellable, OnCancelListener onCancel){
		this.context = context;
		this.message = message;
		this.cancellable = cancellable;
		this.onCancel = onCancel;
	}
	
	/**
	 * Inflates the progress layout and fills its message. The single button is hidden when not
	 * cancellable and relabelled when it is.
	 */
	private View createView(){
		View selfView = View.inflate(context, R.layout.progressview, null);
		((TextView)selfView.findViewById(R.id.messageTextView)).setText(message);
		Button confirmButton = (Button)selfView.findViewById(R.id.buttonCancel);
		
		if (!cancellable){
			confirmButton.setVisibility(View.GONE);
		}else{
			confirmButton.setText(R.string.ActionCancel);
		}
		
		// Wired even when hidden. A GONE button cannot be tapped, so onClick only fires in
		// cancellable dialogs.
		confirmButton.setOnClickListener(this);
		return selfView;
	}	

	@Override
	public void onClick(View v) {
		// Only the cancel button is handled. onCancel must be non-null whenever the button is
		// visible.
		if(v.getId()==R.id.buttonCancel){
			onCancel.onCancel(alert);
		}
	}

}
