package br.com.galnomex.guara.Util;

/**
 * Looks up the address of a location. Tools holds one; nothing asks it for an address yet.
 */
public class GetCityByLocation {
}
