/*
 * Checks navigation on a registered app. The menu icon toggles the side menu's visibility. The
 * back image and the back key each close a screen opened from the menu and return to the
 * organizer. At the organizer, the back key finishes the activity while the task stays the same.
 * pressBack sends a full key press and idles so the change takes effect.
 */
package com.belmevex.jobs;

import android.view.KeyEvent;
import android.view.View;

import com.belmevex.AgentTestBase;
import com.belmevex.application.tasks.LogsTask;
import com.belmevex.application.tasks.OrganizerTask;
import com.belmevex.application.tasks.SystemTask;
import com.prinolin.belmevex.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The action bar's menu icon and back image, and the device back key. */
public class NavigationTest extends AgentTestBase {

    @Test
    public void menuIconTogglesSideMenuAndBackClosesTheTopScreen() {
        launchRegistered();
        // The back image is hidden on the organizer, which has no screen beneath it.
        assertEquals(View.GONE, view(R.id.imageBack).getVisibility());
        click(R.id.imageMenu);
        // Idling 500 ms lets the menu's show or hide finish before its visibility is checked.
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.menuView).getVisibility());
        click(R.id.imageMenu);
        idle(500);
        assertEquals(View.GONE, view(R.id.menuView).getVisibility());

        // Opening System from the menu makes the back image usable; tapping it returns to the
        // organizer and hides it again.
        menu(context.getString(R.string.System));
        assertTrue(app().getLastTask() instanceof SystemTask);
        click(R.id.imageBack);
        assertTrue(app().getLastTask() instanceof OrganizerTask);
        assertEquals(View.GONE, view(R.id.imageBack).getVisibility());

        menu(context.getString(R.string.Support));
        assertTrue(app().getLastTask() instanceof LogsTask);
        pressBack();
        assertTrue(app().getLastTask() instanceof OrganizerTask);

        // The organizer screen does not go back: the key leaves the app as usual.
        assertFalse(activity.isFinishing());
        // At the organizer, back changes no task; the activity starts finishing, so the key leaves
        // the app.
        pressBack();
        assertTrue(app().getLastTask() instanceof OrganizerTask);
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Down then up, as a real press. An activity acts on the back key when it is released.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(500);
    }
}
