/*
 * Holds the device's blocked and roaming status flags as a request object.
 */
package com.belmevex.application.common;

import com.belmevex.device.networking.protocol.BaseRequest;

/**
 *  Represents device status updates
 */
public class DeviceServerUpdates extends BaseRequest {
    public boolean Blocked;
    public boolean IsRoaming;
}
