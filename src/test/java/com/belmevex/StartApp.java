package com.belmevex;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belmevex.application.AgentApplicationSettings;
import com.belmevex.stubs.AgentServerStub;
import com.belmevex.ui.activities.AgentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric: the agent server stand-in on loopback with the
 * app's server setting pointed at it, AgentActivity launched as the launcher does, the main looper
 * run past the splash delay, and the texts of the visible views printed. Not part of the test run:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AgentServerStub server = new AgentServerStub();
        server.start();
        try {
            AgentApplicationSettings settings = AgentApplicationSettings.newSettings(RuntimeEnvironment.getApplication());
            settings.serverAddress = server.getUrl();
            settings.save(RuntimeEnvironment.getApplication());

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            AgentActivity activity = Robolectric.buildActivity(AgentActivity.class, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            System.out.println("---- screen ----");
            print(activity.getWindow().getDecorView());
            System.out.println("----------------");
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getText() + " | " + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
