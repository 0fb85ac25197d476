/*
 * Holds one attendance entry as a plain mutable bean. The history detail screen reads its time,
 * address and remarks to fill its text views. Each String field starts as the empty string, so a
 * getter returns "" rather than null until a setter stores another value, and the numeric fields
 * start at 0.
 */
package com.ralnozo.zcgbim.work.worksign;

public class AttendanceRecord {

    public void setDate(String date) {
        this.date = date;
    }

    private String id = "";
    private int type;
    private double latitude;
    private double longitude;
    private String date = "";
    private String address = "";
    private String time = "";
    private String remarks = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
