/*
 * Callback pair through which an activation attempt reports either its registration info or an
 * OperationError.
 */
package com.belmevex.application.interfaces;

import com.belmevex.application.ApplicationRegistrationInfo;
import com.belmevex.application.OperationError;

public interface ActivationHandler {
    void activationDidFinishWithResponse(ApplicationRegistrationInfo response);
    void activationFailedWithError(OperationError error);
}
