/*
 * Holds one point of a route report, read by Jackson from the server's JSON, with its coordinates
 * and heading and any other keys skipped.
 */
package br.com.galnomex.guara.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One point of a route report.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Route {

    private double latitude;
    private double longitude;
    private double course;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Heading in degrees.
     */
    public double getCourse() {
        return course;
    }
}
