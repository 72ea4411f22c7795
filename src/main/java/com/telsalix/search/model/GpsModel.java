/*
 * Builds a GPS location, altitude and bearing from a flat map of string metadata. It returns null
 * when the license state is not SUCCESS or when the map has no latitude and longitude pair.
 * Decimal "geo:" keys are preferred. Otherwise degree-minute-second strings under "GPS:" keys are
 * converted, with the hemisphere reference keys giving the sign. Altitude and bearing take the
 * first number found in their text, and stay 0 when the key is absent or holds no number.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.LicenseStatus;
import com.telsalix.search.configuration.ServiceStatus;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GpsModel extends DefaultModel {
    private GpsModel.Location location;
    private double altitude;
    private double bearing;


    public static GpsModel build(Map<String, String> map) {
       if(ServiceStatus.STATUS.SUCCESS != LicenseStatus.getState()){
           return null;
       }

        GpsModel gps = new GpsModel();

        if (map.containsKey("geo:lat") && map.containsKey("geo:long")) {
            // parseDouble throws NumberFormatException on text that is not a number, and nothing
            // here catches it.
            double lat = Double.parseDouble(map.get("geo:lat"));
            double lon = Double.parseDouble(map.get("geo:long"));
            gps.location = new GpsModel.Location(lat, lon);
        } else if (map.containsKey("GPS:GPS Latitude") && map.containsKey("GPS:GPS Longitude")) {
            String lat = map.get("GPS:GPS Latitude");
            String n = map.get("GPS:GPS Latitude Ref");
            // A southern reference puts "-" in front, so dmsTofloat reads a negative degree. For
            // example, "33° 51' 54\"" with ref "S" becomes "-33° 51' 54\"". A missing reference
            // leaves the value positive.
            lat = "S".equalsIgnoreCase(n) ? "-" + lat : lat;

            String lon = map.get("GPS:GPS Longitude");
            String e = map.get("GPS:GPS Longitude Ref");
            // Western longitudes are negated the same way.
            lon = "W".equalsIgnoreCase(e) ? "-" + lon : lon;

            gps.location = new Location(lat, lon);
        } else {
            return null;
        }

        if (map.containsKey("GPS:GPS Altitude")) {
            String alt = map.get("GPS:GPS Altitude");

            // Takes the first signed decimal in the text, so "120.5 metres" gives 120.5 and any
            // words around it are ignored.
            Pattern reg = Pattern.compile("([+-]?([0-9]*[.])?[0-9]+)");
            Matcher m = reg.matcher(alt);
            if (m.find()) {
                gps.altitude = Double.parseDouble(m.group(1));
            }
        }

        if (map.containsKey("GPS:GPS Img Direction")) {
            String direction = map.get("GPS:GPS Img Direction");

            Pattern reg = Pattern.compile("([+-]?([0-9]*[.])?[0-9]+)");
            Matcher m = reg.matcher(direction);
            if (m.find()) {
                gps.bearing = Double.parseDouble(m.group(1));
            }
        }
        return gps;
    }

    public Location getLocation(){return location;}

    public double getAltitude(){return altitude;}

    public double getBearing(){return bearing;}


    public static class Location{
        private double lat;
        private double lon;

        public Location() {
        }

        public Location(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public Location(String lat, String lon){
            this.lat = dmsTofloat(lat);
            this.lon = dmsTofloat(lon);
        }

        public double getLat(){return lat;}

        public double getLon(){return lon;}

        /**
         * Assume D/M/S format
         * @param dms coded
         * @return float
         */
        private static double dmsTofloat(String dms){
            // Degrees, minutes and seconds must each carry their mark (°, ' and ") in that order;
            // whitespace after each mark is optional.
            final String D = "([+-]?[0-9]+)°\\s*";
            final String M = "([0-9]+)'\\s*";
            final String S = "(([0-9]*[.])?[0-9]+)\"\\s*";
            Pattern reg = Pattern.compile(D + M + S);
            Matcher m = reg.matcher(dms);
            if (m.find()) {
                int deg = Integer.parseInt(m.group(1));
                int min = Integer.parseInt(m.group(2));
                float sec = Float.parseFloat(m.group(3));
                // take the sign from the text so that "-0°" still yields a negative value
                double sign = m.group(1).startsWith("-") ? -1.0 : 1.0;
                // For example, "-33° 51' 54\"" gives deg -33, min 51, sec 54 and sign -1, so the
                // result is -(33 + 0.85 + 0.015) = -33.865.
                return sign * ( Math.abs(deg) + (min / 60.0) + (sec / 3600.0) );
            }else{
                // Text that does not match gives 0, which cannot be told apart from a real zero
                // coordinate.
                return 0;
            }
        }

    }
}
