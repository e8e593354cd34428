/*
 * Splits a list of messages into trips, runs where speed is positive, and returns them as index
 * and time ranges. getTrips scans from a stay status, opening a trip at the first positive speed
 * and closing it at the next zero speed, then adds any trip still open at the end. Two
 * correctTrips passes follow: the first merges trips whose gap is shorter than MIN_PARKING_TIME,
 * the second drops trips that last no longer than it. Merging runs first so that short hops joined
 * by brief stops can survive the length filter.
 */
package ru.rallerel.gelios.gogpsme.utils;

import java.util.ArrayList;
import java.util.List;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Message;

public class TripsHelper
{
    public enum Status
    {
        stay, move
    }

    /**
     * Compared directly with differences of message times, so it is 120 in whatever unit getTime
     * returns.
     */
    private static final long MIN_PARKING_TIME = 2 * 60;

    private List<Message> messages;

    public TripsHelper(List<Message> messages)
    {
        this.messages = messages;
    }

    public ArrayList<Trip> getTrips()
    {
        // On an empty list end is -1, the loop never runs, and an empty list is returned.
        return getTrips(0, messages.size() - 1);
    }

    public ArrayList<Trip> getTrips(int begin, int end)
    {
        ArrayList<Trip> trips = new ArrayList<>();
        Status status = Status.stay;
        long startTrackPartTime = 0;
        int startTrackPartIndex = 0;

        // Clamps the range to valid indices; a begin beyond end skips the loop and yields no
        // trips.
        if (begin < 0) begin = 0;
        end = Math.min(messages.size() - 1, end);


        Message m = null;
        int i;
        // The message at index end is not examined, but its index and time end a trailing trip.
        // Status starts as stay, so a moving first message opens a trip at begin. A message
        // without a speed changes no status.
        for (i = begin; i < end; i++)
        {
            m = messages.get(i);
            if (m.getSpeed() == null) continue;
            int speed = m.getSpeed();

            if (speed > 0 && status == Status.stay) // stay -> move
            {
                status = Status.move;
                startTrackPartTime = m.getTime();
                startTrackPartIndex = i;
            }
            else if (speed == 0 && status == Status.move)  // move -> stay
            {
                status = Status.stay;
                // The trip ends at the first stopped message, not the last moving one.
                trips.add(new Trip(startTrackPartIndex, i, startTrackPartTime, m.getTime()));
                startTrackPartTime = 0;
                startTrackPartIndex = 0;
            }
        }
        if (status == Status.move)
            trips.add(new Trip(startTrackPartIndex, i, startTrackPartTime, messages.get(i).getTime()));    // Add tail

        // Example: trips at times 0–300, 350–400 and 1000–1050; the stay pass merges the first two
        // (gap 50 < 120) into 0–400, and the move pass keeps 0–400 and drops 1000–1050 (length
        // 50).
        return correctTrips(correctTrips(trips, Status.stay), Status.move);
    }

    private ArrayList<Trip> correctTrips(ArrayList<Trip> trips, Status status)
    {
        ArrayList<Trip> corrected = new ArrayList<>();
        if (status == Status.stay)
        {
            Trip prevTrip = null;
            for (Trip trip : trips)
            {
                if (prevTrip != null)
                {
                    // Strict comparison: a gap of exactly MIN_PARKING_TIME keeps the two trips
                    // separate.
                    if (trip.startMovTime - prevTrip.endMovTime < MIN_PARKING_TIME)
                    {
                        // The merged trip runs from the earlier start to the later end and can
                        // absorb further trips.
                        prevTrip = new Trip(prevTrip.startMovIndex, trip.endMovIndex, prevTrip.startMovTime, trip.endMovTime);
                    }
                    else
                    {
                        corrected.add(prevTrip);
                        prevTrip = trip;
                    }
                }
                else
                    prevTrip = trip;
            }
            if (prevTrip != null) corrected.add(prevTrip);
        }
        else
        {
            for (Trip trip : trips)
            {
                // Strictly greater, so a trip lasting exactly MIN_PARKING_TIME is dropped.
                if (trip.endMovTime - trip.startMovTime > MIN_PARKING_TIME)
                {
                    corrected.add(trip);
                }
            }
        }
        return corrected;
    }

    /**
     * Indices point into the helper's messages list and times are those messages' getTime values.
     */
    public class Trip
    {
        public Trip(int startMovIndex, int endMovIndex, long startMovTime, long endMovTime)
        {
            this.startMovIndex = startMovIndex;
            this.endMovIndex = endMovIndex;
            this.startMovTime = startMovTime;
            this.endMovTime = endMovTime;
        }

        public int startMovIndex;
        public int endMovIndex;
        public long startMovTime;
        public long endMovTime;

        @Override
        public String toString()
        {
            return "Trip{" +
                    "startMovIndex=" + startMovIndex +
                    ", endMovIndex=" + endMovIndex +
                    ", startMovTime=" + startMovTime +
                    ", endMovTime=" + endMovTime +
                    '}';
        }
    }
}
