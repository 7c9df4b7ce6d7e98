package com.belmevex.device;

import android.os.Build;

import java.io.File;

/**
 * Detects a rooted device: a build signed with test keys, an su binary in a usual place, or a
 * shell that can look su up.
 */
public class RootDetector {

    private static final String[] SuPaths = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su"
    };

    public boolean isDeviceRooted() {
        return checkBuildTags() || checkSuPaths() || checkSuCommand();
    }

    private boolean checkBuildTags() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private boolean checkSuPaths() {
        for (String path : SuPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean checkSuCommand() {
        return new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary);
    }
}
