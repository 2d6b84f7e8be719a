package br.com.galnomex.guara.Model;

/**
 * A mobile operator; SpinnerOperadoras reads these fields by name.
 */
public class OperadoraModel {

    public String codigo;
    public String nome;
}
