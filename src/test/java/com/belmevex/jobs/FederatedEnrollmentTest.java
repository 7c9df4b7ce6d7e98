/*
 * Exercises federated sign-in from the credentials screen. A provider button logs the identity
 * provider, opens the sign-in URL in a browser and shows a cancelable progress dialog; a pushed
 * federatedcompletion message then decides the outcome. openSignIn performs and checks these
 * opening steps and extracts the request id from the URL. Tests then push completions built by the
 * test server, cancel the dialog, or let the request run out. openAtServer tells whether the
 * server still holds a request open by attempting a completion.
 */
package com.belmevex.jobs;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belmevex.AgentTestBase;
import com.belmevex.application.tasks.CredsEnrollmentTask;
import com.belmevex.application.tasks.HelloWorldTask;
import com.prinolin.belmevex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: federated enrollment from the credentials screen's provider buttons. */
public class FederatedEnrollmentTest extends AgentTestBase {

    @Test
    public void signInCompletionEnrollsWithModeEightAndActivates() {
        server.reportLocation = false; // activation then skips the 30 s location timeout
        launch();
        click(R.id.buttonEnrollCreds);
        // The Okta button must log provider 3, and Chrome being available wraps the URL in the
        // googlechrome prefix.
        String requestId = openSignIn(R.id.buttonOkta, 3, "googlechrome://navigate?url=");

        // Status 1 with an address completes sign-in. Activation then reaches HelloWorldTask and
        // the app is registered.
        push("federatedcompletion", server.completeFederatedSignIn(requestId, "jane@corp.example", 1));
        waitFor(() -> app().getLastTask() instanceof HelloWorldTask);
        assertTrue(app().settings.appRegistered());
        // The stand-in registers the signed-in address only for a mode 8 enrollment with its token.
        assertEquals("jane@corp.example", server.device(app().settings.deviceId).user);
    }

    @Test
    public void cancelledAndFailedCompletionsShowTheirMessages() {
        launch();
        click(R.id.buttonEnrollCreds);
        String requestId = openSignIn(R.id.buttonAzure, 1, "googlechrome://navigate?url=");
        // Status 2 yields the cancelled message.
        push("federatedcompletion", server.completeFederatedSignIn(requestId, null, 2));
        assertEquals(context.getString(R.string.FederatedEnrollmentCancelled), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        requestId = openSignIn(R.id.buttonGoogle, 2, "googlechrome://navigate?url=");
        // Status 0 yields the failed message. After either outcome the credentials task stays
        // current and nothing is registered.
        push("federatedcompletion", server.completeFederatedSignIn(requestId, null, 0));
        assertEquals(context.getString(R.string.FederatedEnrollmentFailed), dialogMessage());
        assertTrue(app().getLastTask() instanceof CredsEnrollmentTask);
        assertFalse(app().settings.appRegistered());
    }

    @Test
    public void cancelAndTimeoutCancelAtServer() {
        launch();
        click(R.id.buttonEnrollCreds);
        String requestId = openSignIn(R.id.buttonAzure, 1, "googlechrome://navigate?url=");
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.buttonCancel).performClick();
        // The lambda needs an effectively final copy, because requestId is reassigned further
        // down.
        String cancelled = requestId;
        waitFor(() -> !openAtServer(cancelled));
        // Cancelling closes the request at the server and also ends the task's working state.
        assertFalse(app().getLastTask().getIsWorking());

        // The back key cancels it the same way.
        String backed = openSignIn(R.id.buttonOkta, 3, "googlechrome://navigate?url=");
        // Both key down and key up are sent, because a dialog handles the back key on its release
        // after tracking the press.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> !openAtServer(backed));

        // Without Chrome the plain browser gets the URL; the sign-in is then left to run out.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an activity fails unless one resolves the intent.
        // Registering only an http VIEW browser makes the app fall back to the plain URL, hence
        // the empty prefix passed below.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // A 30 s lifetime. Idling 31 s passes it, so the timed-out message shows and the request
        // is closed at the server.
        server.federatedLifetimeMillis = 30000;
        requestId = openSignIn(R.id.buttonGoogle, 2, "");
        idle(server.federatedLifetimeMillis + 1000);
        assertEquals(context.getString(R.string.FederatedEnrollmentTimedOut), dialogMessage());
        String timedOut = requestId;
        waitFor(() -> !openAtServer(timedOut));
    }

    /**
     * Clicks a provider button and checks the request's provider, the browser intent (its URL
     * after the given prefix) and the cancelable working state; returns the sign-in's request id.
     */
    private String openSignIn(int button, int provider, String prefix) {
        // Drains intents from earlier sign-ins, so the peek below sees only the intent from this
        // click.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop earlier intents
        }
        // Clearing the log makes the provider check match only this request's log line.
        ShadowLog.clear();
        click(button);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The trailing comma stops provider 1 from matching a logged 10 or more.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("IdentityProvider: " + provider + ",")));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getData().toString();
        // The URL must be the prefix, then the server URL, then /signin?request= followed by the
        // id.
        assertTrue(url, url.startsWith(prefix + server.getUrl() + "/signin?request="));

        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(context.getString(R.string.FederatedAuthenticationInProcess),
                ((TextView) progress.findViewById(R.id.messageTextView)).getText().toString());
        assertEquals(View.VISIBLE, progress.findViewById(R.id.buttonCancel).getVisibility());
        // "request=" is 8 characters, so the id is everything after it; for example
        // "...?request=abc" gives "abc".
        return url.substring(url.indexOf("request=") + 8);
    }

    /** Whether the stand-in still holds the sign-in open (a completion is only made for open ones). */
    private boolean openAtServer(String requestId) {
        try {
            // The server throws IllegalStateException for a request no longer open, which maps to
            // false.
            server.completeFederatedSignIn(requestId, "probe@corp.example", 1);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
