package com.belmevex.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmevex.AgentTestBase;
import com.belmevex.ui.activities.AgentActivity;
import com.prinolin.belmevex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 15: on-premise check by URL (each check reaches only the stand-in on loopback). */
public class OnPremiseUrlTest extends AgentTestBase {

    @Test
    public void checkRunsInTheBackgroundWhileBusyShowsThenTheAppHides() {
        launchRegistered();
        String url = server.getUrl() + "/onpremise";
        // The URL is encoded so that its own slashes and colon stay inside the url parameter.
        controller.newIntent(view("belmevex://verifyonpremise?url=" + Uri.encode(url)));
        checkShownThenHidden(url);

        // From the browser once the app is closed: the URL opens it.
        controller.pause().stop().destroy();
        // The encoded authority is the server's host and port, the form the server parameter
        // carries.
        String address = Uri.parse(server.getUrl()).getEncodedAuthority();
        controller = Robolectric.buildActivity(AgentActivity.class, view("belmevex://verifyonpremise?server=" + address)).setup();
        activity = controller.get();
        checkShownThenHidden(address);
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** The busy screen naming the target showed while the check ran; then the app hid. */
    private void checkShownThenHidden(String target) {
        waitFor(() -> activity.isFinishing());
        assertFalse(app().getLastTask().getIsWorking());
        List<Dialog> busy = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The trailing newline from texts makes the match end right at the target, so the
            // whole target must match.
            if (texts(dialog.getWindow().getDecorView()).contains(context.getString(R.string.Verifying) + " " + target + "\n")) {
                busy.add(dialog);
            }
        }
        // Exactly one busy dialog for this target was shown, and it is closed by the time the
        // activity finishes.
        assertEquals(1, busy.size());
        assertFalse(busy.get(0).isShowing());
    }

    private static String texts(View view) {
        // A TextView contributes its text plus a newline, and any other view contributes nothing
        // itself. Children are appended depth-first in child order.
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += texts(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}
