/*
 * Callback with no arguments, meant for a row's click action.
 */
package com.belmevex.ui.displayitem;

public interface DisplayItemPropertyHandler {
	public void onClick();
}
