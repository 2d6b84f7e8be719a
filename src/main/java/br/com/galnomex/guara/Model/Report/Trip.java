/*
 * Holds one trip of the trips report: start and end addresses and times, distance, two speeds and
 * duration. Jackson fills it from the server's JSON and skips unknown keys. Each field also has a
 * setter, so code can change a trip after it has been read.
 */
package br.com.galnomex.guara.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One trip of the trips report. Distance is in metres, speeds in knots and duration in
 * milliseconds; the server's decimals are truncated to whole numbers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Trip {

    private String startAddress;
    private String endAddress;
    private Date startTime;
    private Date endTime;
    /**
     * Whole metres, so 15250 is a trip of 15.25 km.
     */
    private long distance;
    /**
     * Knots. Multiply by 1.852 for km/h, so 20 knots is 37.04 km/h.
     */
    private long averageSpeed;
    private long maxSpeed;
    /**
     * Milliseconds, so 5400000 is a trip of an hour and a half.
     */
    private long duration;

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public long getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(long averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(long maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
