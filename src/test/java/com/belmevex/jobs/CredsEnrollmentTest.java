/*
 * Checks enrollment with user name and password. Correct credentials register and activate at
 * once, marking the device as Active Directory. An empty password sends nothing. A wrong one shows
 * the server's Error_15007 and leaves the app unregistered. An enrollment reply without an
 * activation code stops the task and asks for the code.
 */
package com.belmevex.jobs;

import com.belmevex.AgentTestBase;
import com.belmevex.application.tasks.CredsEnrollmentTask;
import com.belmevex.device.networking.protocol.EnrollmentResponse;
import com.prinolin.belmevex.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 3: credentials enrollment. */
public class CredsEnrollmentTest extends AgentTestBase {

    @Test
    public void credentialsEnrollAndActivateAtOnce() {
        enrollWithCredentials();
        assertTrue(app().settings.appRegistered());
        assertTrue(app().settings.isActiveDirectory);
        assertEquals("jane", server.device(app().settings.deviceId).user);
    }

    @Test
    public void emptyFieldSendsNothingAndWrongPasswordShowsServerError() {
        // Registers an account the stub accepts, so only a wrong password makes it fail.
        server.addUser("CORP\\jane", "secret");
        launch();
        click(R.id.buttonEnrollCreds);
        type(R.id.editUserName, "CORP\\jane");
        click(R.id.buttonEnroll);
        // Only the user name is typed: the task is not working and no dialog is shown.
        idle(1000);
        assertFalse(app().getLastTask().getIsWorking());
        assertNull(dialogMessage());

        type(R.id.editPassword, "wrong");
        click(R.id.buttonEnroll);
        waitFor(() -> context.getString(R.string.Error_15007).equals(dialogMessage()));
        assertTrue(app().getLastTask() instanceof CredsEnrollmentTask);
        assertFalse(app().settings.appRegistered());

        // A reply without an activation code ends the activation, asking for the code.
        CredsEnrollmentTask task = (CredsEnrollmentTask) app().getLastTask();
        // Puts the task in its working state first, so 442 shows that the empty reply ended it.
        task.startWorking(context.getString(R.string.Registering));
        task.activateWithEnrollmentResponse(new EnrollmentResponse());
        idle(100);
        assertEquals(context.getString(R.string.PromptActivationCode), dialogMessage());
        assertFalse(task.getIsWorking());
    }
}
