/*
 * Enrollment outcome callbacks that BaseEnrollmentTask implements. The federated flow adds a
 * notice when its external sign-in stage starts and one when it finishes with the user's email.
 */
package com.belmevex.application.interfaces;

import com.belmevex.application.OperationError;
import com.belmevex.device.networking.protocol.EnrollmentResponse;

public interface EnrollmentHandler {
	void enrollmentFailedWithError(OperationError lastError);

	void enrollmentFinishedWithResponse(EnrollmentResponse response);
	void enrollmentFinishedExternalStageWithUserEmail(String email);
	void enrollmentStartedExternalStage();
}
