/*
 * Holds one alert's three text fields, set with setters and read back with getters;
 * MessagingService fills them from a push message.
 */
package br.com.galnomex.guara.Model;

/**
 * An alert received by push and kept in the alerts table.
 */
public class AlertaModel {

    /**
     * Holds whatever Tools.FormataData produced for the time the alert arrived.
     */
    private String ra_datahora;
    private String ra_device_name;
    private String ra_alerta;

    public String getRa_datahora() {
        return ra_datahora;
    }

    public void setRa_datahora(String ra_datahora) {
        this.ra_datahora = ra_datahora;
    }

    public String getRa_device_name() {
        return ra_device_name;
    }

    public void setRa_device_name(String ra_device_name) {
        this.ra_device_name = ra_device_name;
    }

    public String getRa_alerta() {
        return ra_alerta;
    }

    public void setRa_alerta(String ra_alerta) {
        this.ra_alerta = ra_alerta;
    }
}
