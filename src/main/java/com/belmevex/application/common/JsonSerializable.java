package com.belmevex.application.common;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class represents abstraction for json string
 */
public class JsonSerializable {

    /**
     * Converts json string to date
     */
    public static Date jsonDateToDate(String jsonDate) {
        // Expects "/Date(ms)/": "/Date(86400000)/" is one day after the epoch. Without both
        // parentheses substring throws, and an offset such as "(0+0100)" fails Long parsing.
        String s = jsonDate.substring(jsonDate.indexOf("(")+1, jsonDate.indexOf(")"));
        long l = Long.valueOf(s);
        return new Date(l);
    }

    public static String dateToJson(Date date){
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.setTime(date);
        // Output is always epoch milliseconds, whatever the zone: new Date(0) gives "/Date(0)/".
        return String.format("/Date(%d)/",c.getTimeInMillis());
    }

    /**
     * Converts json string to specified object
     */
    public static <T extends JsonSerializable> T fromJson(String value,Class<T> valueType){
        Gson gson = new Gson();
        // Null input returns null without reaching Gson.
        if(value != null) {
            return gson.fromJson(value,valueType);
        }else{
            return null;
        }
    }

    /**
     * Converts instance of object to json string
     * @return string json
     */
    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

}
