/*
 * Holds the signed-in user's account as the server returns it: identity, contact and social
 * fields, map coordinates and zoom, permission flags, limits, and a free-form attributes map.
 * Jackson ignores unknown JSON keys and leaves missing ones at Java defaults. The boolean getters
 * mix the is and get prefixes, and both forms name the same kind of property.
 */
package br.com.galnomex.guara.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The signed-in user as the server returns it. There are no setters: Jackson fills the fields
 * that the getters name. expirationTime stays the server's string, so it goes back unchanged.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    /**
     * Stays zero when the JSON has no id, because the field is a primitive long.
     */
    private long id;
    private String name;
    private String email;
    /**
     * Jackson fills these values with plain JSON types, such as String, Boolean, numbers or nested
     * maps, so callers must cast each value they read.
     */
    private Map<String, Object> attributes;
    private String login;
    private String phone;
    private boolean readonly;
    private boolean administrator;
    private double latitude;
    private double longitude;
    private int zoom;
    private boolean twelveHourFormat;
    private String coordinateFormat;
    private boolean disabled;
    private String expirationTime;
    private int deviceLimit;
    private int userLimit;
    private boolean deviceReadonly;
    private String token;
    private boolean limitCommands;
    private String poiLayer;
    /**
     * Read like any other field, so it is null whenever the server's JSON has no password key.
     */
    private String password;
    private String telegram;
    private String cpf;
    private String photo;
    private String instagram;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getLogin() {
        return login;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isReadonly() {
        return readonly;
    }

    /**
     * Named with get rather than is, yet Jackson still maps it to the administrator property, just
     * as it does isReadonly.
     */
    public boolean getAdministrator() {
        return administrator;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public boolean getTwelveHourFormat() {
        return twelveHourFormat;
    }

    public String getCoordinateFormat() {
        return coordinateFormat;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public int getDeviceLimit() {
        return deviceLimit;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public boolean isDeviceReadonly() {
        return deviceReadonly;
    }

    public String getToken() {
        return token;
    }

    public boolean isLimitCommands() {
        return limitCommands;
    }

    public String getPoiLayer() {
        return poiLayer;
    }

    public String getPassword() {
        return password;
    }

    public String getTelegram() {
        return telegram;
    }

    public String getCpf() {
        return cpf;
    }

    public String getPhoto() {
        return photo;
    }

    public String getInstagram() {
        return instagram;
    }
}
