/*
 * Checks device administration when the organization's data asks for it. Activation starts the
 * admin request screen, and the organizer screen's MDM text opens it again. Enable asks the system
 * to add the app's receiver as administrator. An OK result finishes the screen and swaps the
 * prompt for the tick. A cancelled result keeps the prompt, and Cancel closes the screen. Without
 * the requirement, a report removes an active admin. Started activities are read in order, so each
 * test drains them through `startedActivity()`.
 */
package com.belmevex.jobs;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.belmevex.AgentTestBase;
import com.belmevex.application.AndroidDeviceAdmin;
import com.belmevex.ui.activities.AndroidDeviceAdminActivity;
import com.prinolin.belmevex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: device administration as the organization requires it. */
public class DeviceAdminTest extends AgentTestBase {

    @Test
    public void requiredAdminIsAskedForAndReportedInstalled() {
        // Set before launch so the activation reply carries the requirement.
        server.organizationData.addProperty("IsMdmEnrollmentRequired", true);
        launchRegistered();
        // Activation opens the request at once; the organizer screen offers it as well.
        startedActivity();
        assertFalse(top().findViewById(R.id.layoutTick).isShown());
        tap(R.id.textViewMdm);
        AndroidDeviceAdminActivity admin = Robolectric.buildActivity(AndroidDeviceAdminActivity.class, startedActivity())
                .setup().get();

        button(admin, R.string.ActionEnable).performClick();
        ShadowActivity.IntentForResult request = shadowOf(admin).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        // The request names the app's own receiver as the admin to add.
        assertEquals(AndroidDeviceAdmin.mDeviceAdminReceiver,
                request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The person agrees: the system makes the app an administrator and answers OK.
        shadowOf(policyManager()).setActiveAdmin(AndroidDeviceAdmin.mDeviceAdminReceiver);
        shadowOf(admin).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle(100);
        assertTrue(admin.isFinishing());
        assertFalse(top().findViewById(R.id.textViewMdm).isShown());
        assertTrue(top().findViewById(R.id.layoutTick).isShown());
    }

    @Test
    public void cancelledRequestKeepsThePromptAndCancelClosesTheScreen() {
        server.organizationData.addProperty("IsMdmEnrollmentRequired", true);
        launchRegistered();
        AndroidDeviceAdminActivity admin = Robolectric.buildActivity(AndroidDeviceAdminActivity.class, startedActivity())
                .setup().get();
        button(admin, R.string.ActionEnable).performClick();
        shadowOf(admin).receiveResult(shadowOf(admin).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle(100);
        assertTrue(admin.isFinishing());
        // A cancelled request leaves no admin installed and keeps the prompt visible.
        assertFalse(app().isMdmInstalled());
        assertTrue(top().findViewById(R.id.textViewMdm).isShown());

        tap(R.id.textViewMdm);
        admin = Robolectric.buildActivity(AndroidDeviceAdminActivity.class, startedActivity()).setup().get();
        button(admin, R.string.Cancel).performClick();
        assertTrue(admin.isFinishing());
    }

    @Test
    public void adminNoLongerRequiredIsRemovedAfterAReport() throws Exception {
        // The organization data here does not require admin, so the report should remove the one
        // made active below.
        launchRegistered();
        shadowOf(policyManager()).setActiveAdmin(AndroidDeviceAdmin.mDeviceAdminReceiver);
        tap(R.id.imageAction);
        // Job 3 is the immediate job, as in the collection tests.
        runJob(3);
        waitFor(() -> !policyManager().isAdminActive(AndroidDeviceAdmin.mDeviceAdminReceiver));
    }

    private DevicePolicyManager policyManager() {
        return context.getSystemService(DevicePolicyManager.class);
    }

    /** The admin request screen the app started (a permission request may come before it). */
    private Intent startedActivity() {
        Intent intent;
        // Skips started activities without a component or of other classes; throws if the queue
        // ends first.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(AndroidDeviceAdminActivity.class.getName())) {
                return intent;
            }
        }
        throw new AssertionError("admin request screen not started");
    }

    private static Button button(Activity screen, int text) {
        // Finds views by their shown text; exactly one must match, so the label picks a single
        // button.
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return (Button) found.get(0);
    }
}
