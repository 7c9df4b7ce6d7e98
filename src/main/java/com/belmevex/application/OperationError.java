/*
 * Carries a failed operation's web result code, an internal code and a text, built either from a
 * message or from an exception's stack trace. isUnregisterReason decides from the two codes
 * whether the device should unregister. userMessage and translateMessage map the internal code to
 * a localized resource string and differ only in their fallback.
 */
package com.belmevex.application;

import android.content.Context;

import com.belmevex.application.client.AgentConnection;
import com.prinolin.belmevex.R;

import java.io.PrintWriter;
import java.io.StringWriter;

public class OperationError {
	/**
	 * errorCode and internalErrorCode stay 0 when the message-only constructor is used.
	 */
	public int errorCode;
	public int internalErrorCode;
	public String errorStr;
	
	public OperationError(String errorStr){
		this.errorStr = errorStr;
	}
	
	public OperationError(String errorStr, int errorCode, int internalErrorCode){
		this.errorStr = errorStr;
		this.errorCode = errorCode;
		this.internalErrorCode = internalErrorCode;
	}
	
	/**
	 * The message and the stack trace are joined with no separator between them.
	 */
	public OperationError(String message, Exception ex, int errorCode, int internalErrorCode){
		errorStr = message + readException(ex);
		this.errorCode = errorCode;
		this.internalErrorCode = internalErrorCode;
	}
	
	public OperationError(Exception ex, int errorCode, int internalErrorCode){
		errorStr = readException(ex);
		this.errorCode = errorCode;
		this.internalErrorCode = internalErrorCode;
	}
	
	/**
	 * ex must be non-null, because printStackTrace is called on it directly.
	 */
	private static String readException(Exception ex){
		String stacktrace;
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		stacktrace = writer.toString();
		printWriter.close();
		
		return stacktrace;
	}
	
	/**
	 * True when the internal code is one of the four account or device errors, or when errorCode
	 * is 403 whatever the internal code is.
	 */
	public boolean isUnregisterReason(){
		boolean deviceUnregisterting = 
				internalErrorCode == AgentConnection.PNErrorAccountDisabled ||
				internalErrorCode == AgentConnection.PNErrorOrganizationNotFound ||
				internalErrorCode == AgentConnection.PNErrorInvalidCretentials ||
				internalErrorCode == AgentConnection.PNErrorDeviceNotFound;
		// a 403 response always means the device has to unregister
		if(errorCode == 403)
			deviceUnregisterting = true;
		return deviceUnregisterting;
	}
	
	/**
	 * An unmapped internal code falls back to the generic ErrorInformation string, so errorStr is
	 * used only if that resource is empty. Example: internal code 15015 has no case and shows the
	 * ErrorInformation text.
	 */
	public String userMessage(Context context){
		int str = getErrorStringId();
		if(str == 0)
			str = R.string.ErrorInformation;
		String message = context.getResources().getString(str);
		return message == null || message.length() == 0 ? errorStr : message;
	}
	
	/**
	 * Unlike userMessage, an unmapped code returns errorStr itself. Example: 15015 returns the raw
	 * errorStr.
	 */
	public String translateMessage(Context context){
		int str = getErrorStringId();
		String message = null;
		if(str != 0)
			message = context.getResources().getString(str);
		return message == null || message.length() == 0 ? errorStr : message;
	}
	
	/**
	 * The mapping is sparse: for example 15015 and 15020 to 15039 fall to default and return 0,
	 * which callers treat as "no specific string".
	 */
	protected int getErrorStringId(){
		switch(internalErrorCode){
			case 15001:
				return R.string.Error_15001;
			case 15002:
				return R.string.Error_15002;
			case 15003:
				return R.string.Error_15003;
			case 15004:
				return R.string.Error_15004;
			case 15005:
				return R.string.Error_15005;
			case 15006:
				return R.string.Error_15006;
			case 15007:
				return R.string.Error_15007;
			case 15008:
				return R.string.Error_15008;
			case 15009:
				return R.string.Error_15009;
			case 15010:
				return R.string.Error_15010;
			case 15011:
				return R.string.Error_15011;
			case 15012:
				return R.string.Error_15012;
			case 15013:
				return R.string.Error_15013;
			case 15014:
				return R.string.Error_15014;
			case 15016:
				return R.string.Error_15016;
			case 15017:
				return R.string.Error_15017;
			case 15018:
				return R.string.Error_15018;
			case 15019:
				return R.string.Error_15019;
			case 15040:
				return R.string.Error_15040;
			case 15073:
				return R.string.Error_15073;
			case 15074:
				return R.string.Error_15074;
			case 15075:
				return R.string.Error_15075;
			case 15076:
				return R.string.Error_15076;
			case 15165:
				return R.string.Error_15165;
			default:
				return 0;
		}
	}
}
