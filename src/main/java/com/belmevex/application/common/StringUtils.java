package com.belmevex.application.common;

public class StringUtils {

    /**
     * Verifies if string may be a user along with domain name
     * @param value defines potential domain user name
     * @return true if value could contain username and domain name, otherwise - false
     */
    static public boolean isValidDomainUserName(String value){
        boolean retVal = false;
        // A null value throws NullPointerException here.
        int len = value.trim().length();
        if(len > 0){
            // Splits on one backslash. Limit -1 keeps empty trailing parts, so "DOM\" gives two
            // parts and fails the check below, and "a\b\c" is rejected.
            String[] parts = value.split("\\\\",-1);
            if(parts.length == 2){
                retVal = parts[0].trim().length() > 0 && parts[1].trim().length() > 0;
            }
        }

        return retVal;
    }

    /**
     * Extracts user name from string value
     * @param value defines potential domain user name
     * @return user name from string value
     */
    static public String getDomainUser(String value){
        // Empty parts are not rejected here: "DOM\" returns "". Input without exactly one
        // backslash returns null.
        if(value.trim().length() > 0){
            String[] parts = value.split("\\\\",-1);
            if(parts.length == 2){
                return parts[1].trim();
            }
        }

        return null;
    }
}
