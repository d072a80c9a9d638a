/*
 * Holds plain value classes for one ride and its track: the ride's summary figures and a list of
 * location points. Every figure, coordinates included, is a String with no parsing, so callers
 * convert before doing arithmetic. toString dumps every field and nests each point as
 * {latitude,longitude,altitude}.
 */
package com.velderix.reid.sports;

import java.util.List;

/**
 * 一次骑行记录（HistoryMemoryActivity 从 gpsinfo 表读出）及其轨迹点。
 */
public class ActivitiesInfo {

    /**
     * Fields start as null; the figures are text, so units and formats are whatever the filling
     * code wrote.
     */
    public static class ActivitiesBean {
        private String timeInterval;
        private String distance;
        private String time;
        private String topSpeed;
        private String avgSpeed;
        /**
         * The setter stores the given list reference, so later changes to that list show here;
         * unset, it stays null and toString prints "location=null".
         */
        private List<LocationBean> location;

        public String getTimeInterval() {
            return timeInterval;
        }

        public void setTimeInterval(String timeInterval) {
            this.timeInterval = timeInterval;
        }

        public String getDistance() {
            return distance;
        }

        public void setDistance(String distance) {
            this.distance = distance;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getTopSpeed() {
            return topSpeed;
        }

        public void setTopSpeed(String topSpeed) {
            this.topSpeed = topSpeed;
        }

        public String getAvgSpeed() {
            return avgSpeed;
        }

        public void setAvgSpeed(String avgSpeed) {
            this.avgSpeed = avgSpeed;
        }

        public List<LocationBean> getLocation() {
            return location;
        }

        public void setLocation(List<LocationBean> location) {
            this.location = location;
        }

        @Override
        public String toString() {
            // Concatenation prints null fields as "null" instead of throwing, and calls toString
            // on each list element.
            return "ActivitiesBean{timeInterval=" + timeInterval + ", distance=" + distance + ", time=" + time
                    + ", topSpeed=" + topSpeed + ", avgSpeed=" + avgSpeed + ", location=" + location + "}";
        }

        public static class LocationBean {
            /**
             * Coordinates are text, so the precision is whatever the stored string carries;
             * nothing rounds it here.
             */
            private String altitude;
            private String longitude;
            private String latitude;

            public String getAltitude() {
                return altitude;
            }

            public void setAltitude(String altitude) {
                this.altitude = altitude;
            }

            public String getLongitude() {
                return longitude;
            }

            public void setLongitude(String longitude) {
                this.longitude = longitude;
            }

            public String getLatitude() {
                return latitude;
            }

            public void setLatitude(String latitude) {
                this.latitude = latitude;
            }

            @Override
            public String toString() {
                // Order is latitude, longitude, altitude, unlike the field order: a point at
                // latitude 1.5, longitude 2.5 and altitude 3 prints {1.5,2.5,3}.
                return "{" + latitude + "," + longitude + "," + altitude + "}";
            }
        }
    }
}
