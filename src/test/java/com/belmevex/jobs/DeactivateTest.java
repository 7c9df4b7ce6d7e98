/*
 * Checks deactivation from the side menu. The menu item opens a screen whose description names the
 * app, and its action asks for confirmation. Yes unregisters the device on the server, clears the
 * saved registration and returns to StartTask with the enrollment screen. No keeps the
 * DeactivateTask and the registration, and the server unregisters nothing.
 */
package com.belmevex.jobs;

import android.content.DialogInterface;

import com.belmevex.AgentTestBase;
import com.belmevex.application.AgentApplicationSettings;
import com.belmevex.application.tasks.DeactivateTask;
import com.belmevex.application.tasks.StartTask;
import com.prinolin.belmevex.R;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 13: deactivation from the side menu. */
public class DeactivateTest extends AgentTestBase {

    @Test
    public void confirmedDeactivationUnregistersAndBringsBackTheRegistrationScreen() {
        launchRegistered();
        String deviceId = app().settings.deviceId;
        askToDeactivate();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> app().getLastTask() instanceof StartTask);

        // Exactly this device, once, was unregistered.
        assertEquals(Collections.singletonList(deviceId), server.unregisteredDevices());
        assertFalse(app().settings.appRegistered());
        // Freshly loaded settings show the registration was cleared in storage, not only in
        // memory.
        assertFalse(AgentApplicationSettings.newSettings(context).appRegistered());
        String screen = textOf(top());
        assertTrue(screen, screen.contains(context.getString(R.string.EnrollCreds)));
    }

    @Test
    public void answeringNoKeepsTheDeviceRegistered() {
        launchRegistered();
        String deviceId = app().settings.deviceId;
        askToDeactivate();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Gives any work started by the answer time to run before checking nothing changed.
        idle(1000);

        assertTrue(app().getLastTask() instanceof DeactivateTask);
        assertTrue(app().settings.appRegistered());
        assertTrue(server.unregisteredDevices().isEmpty());
        assertNotNull(server.device(deviceId));
    }

    /**
     * Opens Deactivate from the menu, checks the description, taps the action and checks the
     * confirm text; both tests answer the dialog it leaves open.
     */
    private void askToDeactivate() {
        menu(context.getString(R.string.Deactivate));
        String screen = textOf(top());
        assertTrue(screen, screen.contains(String.format(context.getString(R.string.DeactivateDescription),
                context.getString(R.string.AppName))));
        tap(R.id.buttonAction);
        assertEquals(String.format(context.getString(R.string.ConfirmUnregister), context.getString(R.string.AppName)),
                dialogMessage());
    }
}
