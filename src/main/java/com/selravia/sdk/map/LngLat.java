/*
 * Holds a longitude/latitude pair and decodes GPS frames: parseGpsInfo reads little-endian records
 * after a 20-byte header into GpsData objects attached to the GPS resource, and applyOffset shifts
 * a point by deltas from LngLatOffset.
 */
package com.selravia.sdk.map;

import com.selravia.libs.LngLatOffset;
import com.selravia.sdk.res.GPS;
import com.selravia.sdk.res.GpsData;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LngLat implements Serializable {

    private static final long serialVersionUID = 3880879757291061900L;

    private static final String TAG = "Lonlat";

    public double longitude;
    public double latitude;

    public LngLat(double longitude, double latitude){
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    public String toString() {
        return "Location [longitude=" + longitude + ", latitude=" + latitude + "]";
    }

    public static GpsData parseGpsInfo(GPS gps, ByteBuffer frm) {
        GpsData gpsdata = null;
        if (gps == null || frm == null) {
            return gpsdata;
        }
        int offset = 20; // skip header
        frm.order(ByteOrder.LITTLE_ENDIAN);
        frm.position(offset);
        // After the header come a short record count and a short flag; a flag of 1 returns null
        // before any record is read.
        short count = frm.getShort();
        short isGCJ = frm.getShort();
        if (isGCJ == 1) {
            return gpsdata;
        }
        // Each record is 36 bytes, so a count of 2 reads bytes 24 to 95; every record is added to
        // gps but only the last is returned, and a count of zero or less returns null.
        for (int i = 0; i < count; i++) {
            gpsdata = new GpsData();
            gpsdata.latitude = frm.getFloat();
            gpsdata.longitude = frm.getFloat();
            gpsdata.bearing = frm.getFloat();
            gpsdata.speed = frm.getFloat();
            gpsdata.altitude = frm.getFloat();
            gpsdata.time = frm.getInt();
            short gpsmodel = frm.getShort();// 获取数据格式
            if (gpsmodel == 1) {
                // Format 1 keeps integer millionths in the float slots; floatToIntBits recovers
                // the raw int, so bits of 31230000 give 31.23.
                gpsdata.latitude = Float.floatToIntBits(gpsdata.latitude) / 1000000f;
                gpsdata.longitude = Float.floatToIntBits(gpsdata.longitude) / 1000000f;
            }
            gpsdata.offlineFlg = frm.get();
            gpsdata.status = frm.get();
            gpsdata.maxSpeed = frm.getShort();
            gpsdata.minSpeed = frm.getShort();
            frm.getInt();// 预留

            gpsdata.setGps(gps);

            gps.addGpsdataInfo(gpsdata);
        }
        return gpsdata;
    }

    public static void applyOffset(LngLat loc) {
        double base[] = {
                loc.longitude, loc.latitude
        };

        LngLatOffset.getOffsetD(base);

        // getOffsetD receives [longitude, latitude] in base, and whatever it leaves there is added
        // as a delta.
        loc.longitude += base[0];
        loc.latitude += base[1];
    }
}
