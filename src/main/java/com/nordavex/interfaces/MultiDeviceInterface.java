package com.nordavex.interfaces;

/**
 * Callback raised when a device of type T is picked, or when a new scan or cancelling is asked for.
 */
public interface MultiDeviceInterface<T> {
    void onSelectDevice(T device, boolean isReconnect, boolean isCancel);
}
