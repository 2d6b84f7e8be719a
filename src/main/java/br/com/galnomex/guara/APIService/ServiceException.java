/*
 * Checked exception that carries only a message; used to report unsuccessful HTTP responses.
 */
package br.com.galnomex.guara.APIService;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
