/*
 * Realm entity set once through the full constructor and then only read. Every field is boxed, so
 * each can be null.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import io.realm.RealmObject;

/**
 * One message of a unit: time in Unix seconds, speed, course, position, address and the raw
 * params string "key:value;key:value".
 */
public class Message extends RealmObject {
    private Long time;
    private Integer speed;
    private Integer course;
    /**
     * Position is a separate Realm object; Unit.cleanUp deletes it together with the message.
     */
    private Point position;
    private String address;
    private String params;

    /**
     * Realm needs this empty constructor; it leaves every field null.
     */
    public Message() {
    }

    public Message(Long time, Integer speed, Integer course, Point position, String address, String params) {
        this.time = time;
        this.speed = speed;
        this.course = course;
        this.position = position;
        this.address = address;
        this.params = params;
    }

    public Long getTime() {
        return time;
    }

    public Integer getSpeed() {
        return speed;
    }

    public Integer getCourse() {
        return course;
    }

    public Point getPosition() {
        return position;
    }

    public String getAddress() {
        return address;
    }

    public String getParams() {
        return params;
    }
}
