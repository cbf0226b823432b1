// Stand-in for a missing part of the bundled location SDK (com.calravik): the device id sent to the server.
package com.calravik.retail.android.internal.core;

public interface DeviceInfo {
    String getDeviceId();
}
