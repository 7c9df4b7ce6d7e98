/*
 * The synchronization states that a DeviceAccount's Status field can hold.
 */
package com.belmevex.device;

public enum DeviceAccountSynchronizationStatus{
	Unknown,
	On,
	Off,
}
