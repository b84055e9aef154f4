/*
 * Stand-in for the Address type of the gazetteer web service's client, which no registry serves:
 * only the members that LIAPIHelper and its callers use.
 */
package com.pb.gazetteer.webservice;

public class Address {

    private String address;
    private double x;
    private double y;
    private String srs;
    private String id;
    private float score;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public String getSrs() {
        return srs;
    }

    public void setSrs(String srs) {
        this.srs = srs;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
