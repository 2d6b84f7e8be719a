package br.com.galnomex.guara.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The summary of a device over a period. Distance is in metres, speeds in knots and engine hours
 * in milliseconds; the server's decimals are truncated to whole numbers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Summary {

    private String deviceName;
    private long distance;
    private long averageSpeed;
    private long maxSpeed;
    private long engineHours;

    public String getDeviceName() {
        return deviceName;
    }

    public long getDistance() {
        return distance;
    }

    public long getAverageSpeed() {
        return averageSpeed;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public long getEngineHours() {
        return engineHours;
    }
}
