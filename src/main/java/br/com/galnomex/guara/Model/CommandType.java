package br.com.galnomex.guara.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A command type that a device accepts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandType {

    private String type;

    public String getType() {
        return type;
    }
}
