/*
 * Holds one event of the events report as Jackson reads it: its id, event type string, device id
 * and server time.
 */
package br.com.galnomex.guara.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One event of the events report.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceEvent {

    public long id;
    public String type;
    public long deviceId;
    public Date serverTime;
}
