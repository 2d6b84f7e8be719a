/*
 * Holds one stop of the stops report as Jackson reads it from the server's JSON. It has getters
 * only and ignores unknown keys, so the values are exactly what the server sent.
 */
package br.com.galnomex.guara.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One stop of the stops report. Distance is in metres (truncated), duration in milliseconds and
 * speeds in knots.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stops {

    private String deviceName;
    private long duration;
    private Date startTime;
    private Date endTime;
    private long positionId;
    private String address;
    private long distance;
    private double maxSpeed;
    private double averageSpeed;

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Milliseconds, so 90000 is a stop of one and a half minutes.
     */
    public long getDuration() {
        return duration;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getPositionId() {
        return positionId;
    }

    public String getAddress() {
        return address;
    }

    public long getDistance() {
        return distance;
    }

    /**
     * Both speeds stay doubles, unlike Summary and Trip, so their decimals are kept.
     */
    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }
}
