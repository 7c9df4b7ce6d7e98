package com.belmevex;

import org.junit.Test;

/**
 * Starts the app in its host here, Robolectric: the agent server stand-in on loopback with the
 * app's server setting pointed at it, AgentActivity launched as the launcher does, the main looper
 * run past the splash delay, and the texts of the visible views printed. Not part of the test run:
 * mvn -q test -Dtest=StartApp
 */
public class StartApp extends AgentTestBase {

    @Test
    public void start() {
        launch();
        System.out.println("---- screen ----");
        System.out.print(screenText());
        System.out.println("----------------");
    }
}
