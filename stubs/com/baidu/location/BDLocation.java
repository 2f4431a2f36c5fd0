// Plain stand-in for the Baidu location SDK's BDLocation (com.baidu.location), which can't be had here: one fix
// as the LocationClient stand-in reads it from its configured point.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private double longitude;
    private double latitude;
    private Address address;

    BDLocation(double longitude, double latitude, Address address) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
    }

    /** A configured point is always a fix, as from GPS. */
    public int getLocType() {
        return TypeGpsLocation;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /** The address of the fix, or null when the option did not ask for it. */
    public Address getAddress() {
        return address;
    }

    public String getAddrStr() {
        return address == null ? null : address.address;
    }

    public String getProvince() {
        return address == null ? null : address.province;
    }

    public String getCity() {
        return address == null ? null : address.city;
    }

    public String getDistrict() {
        return address == null ? null : address.district;
    }

    public String getStreet() {
        return address == null ? null : address.street;
    }
}
