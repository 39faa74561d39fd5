/*
 * Immutable record of the current device: whether it is mobile, an icon resource id, a name and an
 * IP string, all set once in the constructor and read through getters.
 */
package com.syranex.wispy.data;

public class MyDeviceInfo {
    private boolean deviceIsMobile;
    private int deviceIconResId;
    private String deviceName;
    private String deviceIp;

    public MyDeviceInfo(boolean isMobile, int iconResId, String name, String ip) {
        deviceIsMobile = isMobile;
        deviceIconResId = iconResId;
        deviceName = name;
        deviceIp = ip;
    }

    public boolean getDeviceIsMobile(){return deviceIsMobile;}
    public int getDeviceIconResId(){return deviceIconResId;}
    public String getDeviceName(){return deviceName;}
    public String getDeviceIp(){return deviceIp;}
}
