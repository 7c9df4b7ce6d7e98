/*
 * Single callback run when the user cancels; BaseTask implements it as a no-op.
 */
package com.belmevex.application.tasks;

public interface CancelHandler{
    void onCancelClick();
}
