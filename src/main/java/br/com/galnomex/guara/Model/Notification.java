package br.com.galnomex.guara.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A notification setting of the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Notification {

    public long id;
    public String type;
}
