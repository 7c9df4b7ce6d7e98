package com.belmevex.device;

/**
 * The Class DeviceLocation.
 */
public class DeviceLocation {
    /**
     * The Service enabled.
     */
    public int ServiceEnabled;
    /**
     * The Latitude.
     */
    public double Latitude;
    /**
     * The Longitude.
     */
    public double Longitude;
}
