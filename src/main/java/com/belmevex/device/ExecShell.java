package com.belmevex.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The Class ExecShell.
 */
public class ExecShell {

    /**
     * The Enum SHELL_CMD.
     */
    public static enum SHELL_CMD {
        
    	/**
         * The check_su_binary.
         */
        check_su_binary(new String[]{"/system/xbin/which", "su"});

        /**
         * The command.
         */
        String[] command;

        /**
         * Instantiates a new shell command.
         *
         * @param command the command
         */
        SHELL_CMD(String[] command) {
            this.command = command;
        }
    }

    /**
     * Execute command.
     *
     * @param shellCmd the shell cmd
     * @return true, if successful
     */
    public boolean executeCommand(SHELL_CMD shellCmd) {
        Process process = null;

        ArrayList<String> l_list = new ArrayList<String>();

        try {
            // Returns false when the process cannot be started, e.g. when the binary is absent.
            process = Runtime.getRuntime().exec(shellCmd.command);
        } catch (Exception ex) {
            return false;
        }

        try {
            // Output is read to end of stream before the process is destroyed. The collected lines
            // are the result: which prints nothing when it finds no binary.
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

            try {
                String line = null;
                while ((line = stdInput.readLine()) != null) {
                    l_list.add(line);
                }
            } catch (Exception ex) {
                // read errors are ignored, the command was started
            } finally {
                try {
                    stdInput.close();
                } catch (Exception ex) {
                }
            }
        } finally {
            try {
                process.getOutputStream().close();
            } catch (Exception ex) {
            }
            try {
                process.getErrorStream().close();
            } catch (Exception ex) {
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception ex) {
                }
            }
        }

        // true means the command printed a result, as which does for a binary it finds.
        return !l_list.isEmpty();
    }
}
