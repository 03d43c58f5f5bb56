package com.nordavex.interfaces;

/**
 * Callback raised when a device of type T is selected or deselected.
 */
public interface MultiDeviceInterface<T> {
    void onSelectDevice(T device, boolean isSelected,boolean onClickCon);
}
