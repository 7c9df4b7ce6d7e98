/*
 * Receives the clicked button of a message box; DeactivateTask treats result 1 as confirmation.
 */
package com.belmevex.application.interfaces;

public interface MsgBoxResonseHandler {
    void msgButtonClick(int result);
}
