/*
 * Holds what is recorded about one network device: a numeric type, its IP, name, MAC and
 * manufacturer strings, the network and gateway it was seen on, first and latest discovery
 * strings, and an online flag. Only the IP, name, manufacturer, latest discovery and online flag
 * can change after construction; the rest stay as the constructor set them.
 */
package com.syranex.wispy.data;

public class Device {
    private int type;
    private String ip;
    private String name;
    private String mac;
    private String manufacturer;
    private String network;
    private String gateway;
    private String firstDiscovery;
    private String latestDiscovery;
    private boolean isOnline;

    public Device(int _type, String _ipString, String _name, String _macString, String _manufacturer, String _network, String _gateway,
                  String _firstDiscovery, String _latestDiscovery){
        type = _type;
        ip = _ipString;
        name = _name;
        mac = _macString;
        manufacturer = _manufacturer;
        network = _network;
        gateway = _gateway;
        firstDiscovery = _firstDiscovery;
        latestDiscovery = _latestDiscovery;
        // A new Device reports offline until setOnline(true) is called, whatever its discovery
        // strings say.
        isOnline = false;
    }

    public int getType(){return type;}

    public String getIp(){
        return ip;
    }

    public String getName(){
        return name;
    }

    public String getMac(){ return mac;}

    public String getManufacturer(){ return manufacturer;}

    public String getNetwork(){ return network;}

    public String getGateway(){ return gateway;}

    public String getFirstDiscovery(){ return firstDiscovery;}

    public String getLatestDiscovery(){ return latestDiscovery;}

    public boolean isOnline() {return isOnline;}

    public void setIp(String ip){this.ip = ip;}

    public void setName(String name){this.name = name;}

    public void setManufacturer(String manufacturer){ this.manufacturer = manufacturer;}

    /**
     * firstDiscovery has no setter, so an update changes only the latest value.
     */
    public void setLatestDiscovery(String latestDiscovery){this.latestDiscovery = latestDiscovery;}

    public void setOnline(boolean online) { isOnline = online; }
}
