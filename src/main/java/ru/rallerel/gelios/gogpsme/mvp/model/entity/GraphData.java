/*
 * Holds an array of Long times and a map from String keys to Float arrays, and returns the same
 * references it was given.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import java.util.HashMap;

public class GraphData
{
    Long[] time;
    HashMap<String,Float[]> value;

    public GraphData (Long[] time, HashMap<String,Float[]> value){
        this.time = time;
        this.value = value;
    }
    public Long[] getTime(){
        return this.time;
    }
    public HashMap<String, Float[]> getValue(){
        return this.value;
    }


}
