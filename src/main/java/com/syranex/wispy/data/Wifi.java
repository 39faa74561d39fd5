/*
 * Holds details of the current Wi-Fi connection and its ISP: network name, local IP, speed, MAC,
 * the router's external IP and BSSID, ISP name and location text, and ISP coordinates as doubles.
 * The name, external IP and ISP fields have setters and can be replaced after construction; the
 * local IP, speed, MAC and BSSID keep their constructor values.
 */
package com.syranex.wispy.data;

public class Wifi {
    private String wifiName;
    private String wifiIp;
    /**
     * Speed is kept as a string, not a number, so it is stored exactly as the caller formatted it.
     */
    private String wifiSpeed;
    private String wifiMac;
    private String routerExternalIp;
    private String routerBssid;
    private String ispName;
    private String ispLocation;
    /**
     * Latitude and longitude are plain doubles with no range check, so any value passed in,
     * including 0, is kept as given.
     */
    private double ispLatitude;
    private double ispLongitude;

    public Wifi(String _wifiName, String _wifiIp, String _wifiSpeed, String _wifiMac, String _routerExternalIp, String _routerBssid,
                String _ispName, String _ispLocation, double _ispLatitude, double _ispLongitude){
        wifiName = _wifiName;
        wifiIp = _wifiIp;
        wifiSpeed = _wifiSpeed;
        wifiMac = _wifiMac;
        routerExternalIp = _routerExternalIp;
        routerBssid = _routerBssid;
        ispName = _ispName;
        ispLocation = _ispLocation;
        ispLatitude = _ispLatitude;
        ispLongitude = _ispLongitude;
    }

    public String getWifiName(){return wifiName;}
    public void setWifiName(String wifiName) {this.wifiName = wifiName;}

    public String getRouterExternalIp() {return routerExternalIp;}
    public void setRouterExternalIp(String routerExternalIp) {this.routerExternalIp = routerExternalIp;}

    public String getIspName() {return ispName;}
    public void setIspName(String ispName) {this.ispName = ispName;}

    public String getIspLocation() {return ispLocation;}
    public void setIspLocation(String ispLocation) {this.ispLocation = ispLocation;}

    public double getIspLatitude() {return ispLatitude;}
    public void setIspLatitude(double ispLatitude) {this.ispLatitude = ispLatitude;}

    public double getIspLongitude() {return ispLongitude;}
    public void setIspLongitude(double ispLongitude) {this.ispLongitude = ispLongitude;}

    public String getWifiIp(){return wifiIp;}
    public String getWifiSpeed(){return wifiSpeed;}
    public String getWifiMac(){return wifiMac;}
    public String getRouterBssid(){return routerBssid;}
}
