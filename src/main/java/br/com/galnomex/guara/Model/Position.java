package br.com.galnomex.guara.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/**
 * A position reported by a device. Jackson fills the fields through the getters' names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {

    private long deviceId;
    private double latitude;
    private double longitude;
    private double speed;
    private double course;
    private Date fixTime;
    private String address;
    private Map<String, Object> attributes;

    public long getDeviceId() {
        return deviceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * In knots.
     */
    public double getSpeed() {
        return speed;
    }

    /**
     * Heading in degrees.
     */
    public double getCourse() {
        return course;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Extra values of the position, such as "ignition" and "blocked" (Booleans).
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
