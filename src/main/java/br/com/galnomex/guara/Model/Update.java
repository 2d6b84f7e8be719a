package br.com.galnomex.guara.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One web socket message; either list may be absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {

    public List<Device> devices;
    public List<Position> positions;
}
