/*
 * View callbacks a task drives: a full or a light redraw, and changes to its busy and cancelable
 * state.
 */
package com.belmevex.application.interfaces;

public interface AgentTaskHandler {
	void refreshDisplay();
	void invalidateDisplay();
	void taskWorkingChanged(boolean working, boolean cancelable);
}
