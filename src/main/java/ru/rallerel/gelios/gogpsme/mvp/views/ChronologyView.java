/*
 * Screen contract for a chronology list. The presenter toggles progress and then passes the rows
 * to showData. Each row is a ListItem that describes one typed interval: movement, stop, parking,
 * refueling or fuel discharge.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

import java.util.List;

public interface ChronologyView extends View {
    void showProgress(boolean show);

    void showData(List<ListItem> items);

    /**
     * Mutable row. The constructor sets type, start time and duration. Address, fuel, average
     * speed and distance stay null until their setters are called, so readers must expect null for
     * any detail that was not filled in.
     */
    class ListItem {
        public enum ItemType {Movement, Stop, Parking, Refueling, FuelDischarge}

        ItemType type;
        long time;
        long duration;
        String address;
        /**
         * Boxed Float rather than float, so each of these three values can stay null when it is
         * unset.
         */
        Float fuel;
        Float averageSpeed;
        Float distance;

        public ListItem(ItemType type, long time, long duration) {
            this.type = type;
            this.time = time;
            this.duration = duration;
        }

        public void setType(ItemType type) {
            this.type = type;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setFuel(Float fuel) {
            this.fuel = fuel;
        }

        public void setAverageSpeed(Float averageSpeed) {
            this.averageSpeed = averageSpeed;
        }

        public void setDistance(Float distance) {
            this.distance = distance;
        }

        public ItemType getType() {
            return type;
        }

        public long getTime() {
            return time;
        }

        public long getDuration() {
            return duration;
        }

        public String getAddress() {
            return address;
        }

        public Float getFuel() {
            return fuel;
        }

        public Float getAverageSpeed() {
            return averageSpeed;
        }

        public Float getDistance() {
            return distance;
        }
    }
}
