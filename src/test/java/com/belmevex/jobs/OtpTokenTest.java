/*
 * Checks the one-time token action on the organizer. Tapping it obtains a token from the server,
 * which the screen shows until its validity ends. Tapping the token offers to copy it. With a 3 s
 * lifetime, the test sleeps in real time past otpTokenValidTill, then idles the loopers so the
 * display clears.
 */
package com.belmevex.jobs;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.belmevex.AgentTestBase;
import com.belmevex.application.tasks.OrganizerTask;
import com.prinolin.belmevex.R;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 10: one-time token (the organization forbidding it hides the action: CollectionTest). */
public class OtpTokenTest extends AgentTestBase {

    @Test
    public void tokenIsObtainedShownUntilItExpiresAndCopied() throws Exception {
        server.otpLifetimeMillis = 3000;
        launchRegistered();
        assertEquals(View.VISIBLE, view(R.id.layoutTok).getVisibility());

        click(R.id.imageActionTok);
        // The request is done once isToking turns false. The device's single token on the server
        // is the expected text.
        waitFor(() -> !((OrganizerTask) app().getLastTask()).isToking());
        String token = server.device(app().settings.deviceId).otpTokens.keySet().iterator().next();
        assertEquals(token, text());

        click(R.id.textViewToken);
        // Confirming copies the token into the clipboard's primary clip.
        assertEquals(context.getString(R.string.AskCopyToken), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(token, context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        // The wall clock (the app's dates) and the loopers' clock both pass the token's end.
        Date end = app().settings.registrationInfo.otpTokenValidTill;
        while (new Date().before(end)) {
            Thread.sleep(50);
        }
        // Still shown here, because clearing happens only when looper time advances past the end.
        assertEquals(token, text());
        idle(4000);
        assertEquals("", text());
    }

    private String text() {
        return ((TextView) view(R.id.textViewToken)).getText().toString();
    }
}
