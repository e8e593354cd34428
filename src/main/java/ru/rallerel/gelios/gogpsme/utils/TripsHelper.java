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
     * Same time units as Message.getTime(); 2 * 60 = 120.
     */
    private static final long MIN_PARKING_TIME = 2 * 60;

    private List<Message> messages;

    public TripsHelper(List<Message> messages)
    {
        this.messages = messages;
    }

    public ArrayList<Trip> getTrips()
    {
        // With no messages end is -1, the loop never runs and the result is empty.
        return getTrips(0, messages.size() - 1);
    }

    public ArrayList<Trip> getTrips(int begin, int end)
    {
        ArrayList<Trip> trips = new ArrayList<>();
        Status status = Status.stay;
        long startTrackPartTime = 0;
        int startTrackPartIndx = 0;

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
                startTrackPartIndx = i;
            }
            else if (speed == 0 && status == Status.move)  // move -> stay
            {
                status = Status.stay;
                trips.add(new Trip(startTrackPartIndx, i, startTrackPartTime, m.getTime()));
                startTrackPartTime = 0;
                startTrackPartIndx = 0;
            }
        }
        if (status == Status.move)
            trips.add(new Trip(startTrackPartIndx, i, startTrackPartTime, messages.get(i).getTime()));    // Add tail

        // Merging before filtering matters: two trips of 100 with a 60 gap become one of 260 and
        // survive; filtered first, both would be dropped.
        ArrayList<Trip> trips2 = correctTrips(correctTrips(trips, Status.stay), Status.move);
        return trips2;
    }

    private ArrayList<Trip> correctTrips(ArrayList<Trip> trips1, Status status)
    {
        ArrayList<Trip> trips2 = new ArrayList<>();
        if (status == Status.stay)
        {
            Trip prevTrip = null;
            for (Trip trip : trips1)
            {
                if (prevTrip != null)
                {
                    // A trip ending at 1000 and one starting at 1100 become a single trip.
                    if (trip.startMovTime - prevTrip.time < MIN_PARKING_TIME)
                    {
                        prevTrip = new Trip(prevTrip.startMovIndex, trip.indx, prevTrip.startMovTime, trip.time);
                    }
                    else
                    {
                        trips2.add(prevTrip);
                        prevTrip = trip;
                    }
                }
                else
                    prevTrip = trip;
            }
            if (prevTrip != null) trips2.add(prevTrip);
        }
        else
        {
            for (Trip trip : trips1)
            {
                // Strictly greater: a trip lasting exactly 120 is dropped.
                if (trip.time - trip.startMovTime > MIN_PARKING_TIME)
                {
                    trips2.add(trip);
                }
            }
        }
        return trips2;
    }

    public class Trip
    {
        public Trip(int startMovIndex, int indx, long startMovTime, long time)
        {
            this.startMovIndex = startMovIndex;
            this.indx = indx;
            this.startMovTime = startMovTime;
            this.time = time;
        }

        public int startMovIndex;
        public int indx;
        public long startMovTime;
        public long time;

        @Override
        public String toString()
        {
            return "Trip{" +
                    "startMovIndex=" + startMovIndex +
                    ", indx=" + indx +
                    ", startMovTime=" + startMovTime +
                    ", time=" + time +
                    '}';
        }
    }
}
