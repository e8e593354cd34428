package ru.rallerel.gelios.gogpsme.utils;

import java.util.ArrayList;
import java.util.List;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Message;

public class StopsHelper
{
    public ArrayList<Stop> getStops()
    {
        return stops;
    }

    public enum Status
    {
        stay, move
    }

    private List<Message> messages;
    private ArrayList<Stop> stops;

    public StopsHelper(List<Message> messages)
    {
        this.messages = messages;
    }

    /**
     * Rebuilds the list each call; fewer than two messages leave it empty. getStops returns null
     * until this runs.
     */
    public void calculate()
    {
        stops = new ArrayList<>();

        if (messages.size() > 1)
        {
            // find first message and its status
            Message m = messages.get(0);
            // A negative or missing speed counts as stay here; in the loop only zero or positive
            // speeds change status, and a message without a speed is passed over.
            Status status = m.getSpeed() != null && m.getSpeed() > 0 ? Status.move : Status.stay;

            // remember time if started from "stay" status
            long startStopTime = status == Status.stay ?
                    m.getTime() : 0;

            int startStopIndex = 0;
            // find stops
            int i;
            // The last message is not examined; afterwards i equals size - 1, whose index and time
            // end a trailing stop.
            for (i = 1; i < messages.size() - 1; i++)
            {
                m = messages.get(i);
                if (m.getSpeed() == null) continue;
                int speed = m.getSpeed();
                if (speed == 0 && status == Status.move)
                {
                    status = Status.stay;
                    startStopTime = m.getTime();
                    startStopIndex = i;
                }
                else if (speed > 0 && status == Status.stay)
                {
                    status = Status.move;
                    // A stop's end index is the first moving message after it.
                    stops.add(new Stop(startStopIndex, i, startStopTime, m.getTime()));
                    startStopTime = 0;
                    startStopIndex = 0;
                }
            }

            // add last stop
            if (status == Status.stay)
                stops.add(new Stop(startStopIndex, i, startStopTime, messages.get(i).getTime()));
        }
    }

    public class Stop
    {
        public Stop(int beginStopIndex, int endStopIndex, long beginStopTime, long endStopTime)
        {
            this.beginStopIndex = beginStopIndex;
            this.endStopIndex = endStopIndex;
            this.beginStopTime = beginStopTime;
            this.endStopTime = endStopTime;
        }

        public int beginStopIndex;
        public int endStopIndex;
        public long beginStopTime;
        public long endStopTime;

        @Override
        public String toString()
        {
            return "Trip{" +
                    "beginStopIndex=" + beginStopIndex +
                    ", endStopIndex=" + endStopIndex +
                    ", beginStopTime=" + beginStopTime +
                    ", endStopTime=" + endStopTime +
                    '}';
        }
    }
}
