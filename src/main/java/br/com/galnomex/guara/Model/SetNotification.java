package br.com.galnomex.guara.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's answer when a notification is set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SetNotification {

    public long id;
    public String type;
}
