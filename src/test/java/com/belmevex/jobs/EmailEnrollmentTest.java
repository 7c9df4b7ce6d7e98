package com.belmevex.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.belmevex.AgentTestBase;
import com.belmevex.application.tasks.HelloWorldTask;
import com.belmevex.application.tasks.OrganizerTask;
import com.prinolin.belmevex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 2: e-mail enrollment. */
public class EmailEnrollmentTest extends AgentTestBase {

    /**
     * The address enrolled in each test and expected as the device's user.
     */
    private static final String MAIL = "jane@corp.example.com";

    @Test
    public void typedCodeActivatesAndOpensOrganizer() {
        String code = enrollByEmail();
        type(R.id.edit, code);
        click(R.id.buttonEnroll);
        // The activation's progress is not cancellable: the back key leaves it showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(progress.isShowing());

        waitFor(() -> app().getLastTask() instanceof HelloWorldTask);
        // Time runs past HelloWorldTimeout plus one second, after which the organizer task
        // follows.
        idle(app().settings.HelloWorldTimeout + 1000);
        waitFor(() -> app().getLastTask() instanceof OrganizerTask);
        assertTrue(app().settings.appRegistered());
        assertEquals(MAIL, app().settings.userMail);
        assertEquals(MAIL, server.device(app().settings.deviceId).user);
        // The organizer screen shows the company name the server sent.
        assertTrue(screenText(), screenText().contains(server.companyName));
    }

    @Test
    public void codeAsPushActivates() {
        server.reportLocation = false; // no 30 s location fix wait
        String code = enrollByEmail();
        // Pushes the code in the message key "activation code".
        push("activation code", code);
        waitFor(() -> app().getLastTask() instanceof HelloWorldTask);
        assertNotNull(server.device(app().settings.deviceId));
    }

    @Test
    public void codeAsUrlActivates() {
        server.reportLocation = false; // no 30 s location fix wait
        String code = enrollByEmail();
        // The code arrives as the last path segment of a view intent delivered to the running
        // activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("belmevex://activate/" + code)));
        waitFor(() -> app().getLastTask() instanceof HelloWorldTask);
        assertNotNull(server.device(app().settings.deviceId));
    }

    @Test
    public void badAddressWrongCodeAndExpiry() {
        server.reportLocation = false; // no 30 s location fix wait
        launch();
        click(R.id.buttonEnrollEmail);
        // An address without a dotted domain part is refused as InvalidEmail.
        type(R.id.edit, "jane@corp");
        click(R.id.buttonEnroll);
        idle(1000);
        assertEquals(context.getString(R.string.InvalidEmail), dialogMessage());
        assertNull(app().settings.userMail); // kept only when the enrollment is sent
        assertTrue(screenText().contains(context.getString(R.string.ActionRegister)));

        // A wrong code: the server's error, and the code screen stays.
        server.activationCodeLifetimeMillis = 60_000;
        enrollByEmailOnScreen();
        type(R.id.edit, "12345678x");
        click(R.id.buttonEnroll);
        waitFor(() -> context.getString(R.string.Error_15003).equals(dialogMessage()));
        assertFalse(app().settings.appRegistered() || app().getLastTask().getIsWorking());
        assertTrue(screenText().contains(context.getString(R.string.Confirmation)));

        // The code runs out: back to address entry, with the address.
        idle(61_000);
        String screen = screenText();
        assertFalse(screen, screen.contains(context.getString(R.string.Confirmation)));
        assertTrue(screen, screen.contains(context.getString(R.string.ActionRegister)));
        assertTrue(screen, screen.contains(MAIL));
        // A code that comes after that is not used.
        push("activation code", "12345678");
        assertFalse(app().settings.appRegistered());
    }

    /** Launches, then enrolls by e-mail through the screens; returns the code that was "mailed". */
    private String enrollByEmail() {
        launch();
        click(R.id.buttonEnrollEmail);
        return enrollByEmailOnScreen();
    }

    /**
     * Expects the current screen to have the address field; waits for the Confirmation screen,
     * checks the dialog names the address and returns the code the server kept for it.
     */
    private String enrollByEmailOnScreen() {
        type(R.id.edit, MAIL);
        click(R.id.buttonEnroll);
        waitFor(() -> screenText().contains(context.getString(R.string.Confirmation)));
        assertEquals(String.format(context.getString(R.string.ActivationInformationEmail), MAIL), dialogMessage());
        String code = server.lastActivationCode(MAIL);
        assertNotNull(code);
        return code;
    }
}
