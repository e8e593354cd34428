/*
 * Static float conversions between metric and imperial units, using 0.9144 metres per yard, 0.3048
 * metres per foot and about 0.621371 miles per kilometre; each pair divides by the factor one way
 * and multiplies the other, so 1 m gives about 3.28 ft.
 */
package ru.rallerel.gelios.gogpsme.utils;

public class MeasureConverter
{
    public static float meterToYard(float distanceMeter)
    {
        return distanceMeter / 0.9144f;
    }

    public static float yardToMeter(float distanceYard)
    {
        return distanceYard * 0.9144f;
    }

    public static float meterToFeet(float distanceMeter)
    {
        return distanceMeter / 0.3048f;
    }

    public static float feetToMeter(float distanceFeet)
    {
        return distanceFeet * 0.3048f;
    }

    public static float kphToMph(float kph)
    {
        return kph * 0.621371f;
    }

    public static float mphToKph(float mph)
    {
        return mph / 0.621371f;
    }

    public static float kmToMiles(float distanceKm)
    {
        return distanceKm * 0.6213712f;
    }
}
