/*
 * Converts durations written like P7DT3H15M30S to and from a whole number of seconds. fromJson
 * checks the text against a loose pattern, then pulls each unit out with its own regex and sums
 * them into totalSeconds; toJson splits totalSeconds back into days, hours, minutes and seconds.
 */
package com.belmevex.application.common;

import com.belmevex.application.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeSpan {

    // used to validate incoming duration strings
    private static String regexPattern = "P[T]*(([0-9]+)DT)*(([0-9]+)H)*(([0-9]+)M)*(([0-9]+)S)*";

    public int totalSeconds = 0; // used to store the whole duration in seconds

    // INCOMING JSON STRING: "P7DT3H15M30S" or "PT1S"
    public static TimeSpan fromJson(String jsonTimeSpan) {
        TimeSpan result = new TimeSpan();
        // find() succeeds wherever a P appears, because every group after it is optional; text
        // with no P leaves totalSeconds at 0.
        if(Pattern.compile(regexPattern).matcher(jsonTimeSpan).find()) {
            // Example: P7DT3H15M30S gives 7*86400 + 3*3600 + 15*60 + 30 = 616530 seconds.
            result.totalSeconds += extractDaysFrom(jsonTimeSpan)    * 24 * 60 * 60;
            result.totalSeconds += extractHoursFrom(jsonTimeSpan)   * 60 * 60;
            result.totalSeconds += extractMinutesFrom(jsonTimeSpan) * 60;
            result.totalSeconds += extractSecondsFrom(jsonTimeSpan);
        }
        Logger.msg(null, "Testing TimeSpan seconds: " + result.totalSeconds);
        return result;
    }

    // OUTGOING JSON STRING: "P7DT3H15M30S" or "PT1S"
    public String toJson() {
        // Example: 90061 seconds leaves 3661 after 1 day, 61 after 1 hour and 1 after 1 minute,
        // giving P1DT1H1M1S.
        int remainder = totalSeconds;
        int days = remainder / (60 * 60 * 24);
        remainder = remainder - (days * 60 * 60 * 24);
        int hours = remainder / (60 * 60);
        remainder = remainder - (hours * 60 * 60);
        int minutes = remainder / 60;
        remainder = remainder - (minutes * 60);
        int seconds = remainder;
        
        String result = days > 0 ? "P" + days + "DT" : "P" + "T";
        if(hours > 0)
            result += hours + "H";
        if(minutes > 0)
            result += minutes + "M";
        if(seconds > 0)
            result += seconds + "S";
        // Only a zero duration leaves just the two-character PT prefix, which is returned as P0S.
        return result.length() == 2 ? "P0S" : result; // case when TimeSpan is zero
    }

    private static int extractDaysFrom(String source) {
        Pattern dayPattern = Pattern.compile("([0-9]+)DT");
        return extractNumbersByPattern(dayPattern, source);
    }

    private static int extractHoursFrom(String source) {
        Pattern hourPattern = Pattern.compile("([0-9]+)H");
        return extractNumbersByPattern(hourPattern, source);
    }

    private static int extractMinutesFrom(String source) {
        Pattern minutePattern = Pattern.compile("([0-9]+)M");
        return extractNumbersByPattern(minutePattern, source);
    }

    private static int extractSecondsFrom(String source) {
        Pattern secondPattern = Pattern.compile("([0-9]+)S");
        return extractNumbersByPattern(secondPattern, source);
    }

    /**
     * Finds the first match of the unit pattern, such as 15M in P7DT3H15M30S, then parses its
     * leading digits; a missing unit gives 0, and a digit run too long for an int makes parseInt
     * throw NumberFormatException.
     */
    private static int extractNumbersByPattern(Pattern pattern, String source) {
        Pattern digitPattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(source);
        if (matcher.find()) {
            String stringWithDigit = matcher.group();
            matcher = digitPattern.matcher(stringWithDigit);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group());
            }
        }
        return 0;
    }
}
