/*
 * Request body holding application log text as Base64 of its UTF-8 bytes; a null log is replaced
 * by the encoded empty log from Logger.
 */
package com.belmevex.device.networking.protocol;

import android.util.Base64;

import com.belmevex.application.Logger;

import java.io.UnsupportedEncodingException;

public class PostAppLogRequest extends BaseRequest {
	public PostAppLogRequest() {
		super();
	}
	private String Data;
	
	/**
	 * NO_WRAP keeps the encoded text on one line.
	 */
	public void setLogData(String data) {
		if (data != null) {
			try {
				// UTF-8 is a charset every Java platform must support, so the checked exception
				// never occurs for it.
				this.Data = Base64.encodeToString(data.getBytes("UTF-8"),Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {
				// Falls back to the encoded empty log; if that also failed, Data would stay at its
				// previous value.
				e.printStackTrace();
				try {
					this.Data = Base64.encodeToString(Logger.emptyLog().getBytes("UTF-8"),Base64.NO_WRAP);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

			}
		}
		else 
			try {
				// Null input stores the encoded Logger.emptyLog() rather than leaving Data unset.
				this.Data = Base64.encodeToString(Logger.emptyLog().getBytes("UTF-8"),Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}		
	}
}
