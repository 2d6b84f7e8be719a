package br.com.galnomex.guara.Model;

/**
 * One row of the settings table: ra_nome is its key ("pedeSenha", "configuracoes") and the three
 * other fields hold what that setting keeps.
 */
public class ConfigModel {

    private String ra_nome;
    private String ra_informacao;
    private String ra_complemento;
    private String ra_configuracao;

    public String getRa_nome() {
        return ra_nome;
    }

    public void setRa_nome(String ra_nome) {
        this.ra_nome = ra_nome;
    }

    public String getRa_informacao() {
        return ra_informacao;
    }

    public void setRa_informacao(String ra_informacao) {
        this.ra_informacao = ra_informacao;
    }

    public String getRa_complemento() {
        return ra_complemento;
    }

    public void setRa_complemento(String ra_complemento) {
        this.ra_complemento = ra_complemento;
    }

    public String getRa_configuracao() {
        return ra_configuracao;
    }

    public void setRa_configuracao(String ra_configuracao) {
        this.ra_configuracao = ra_configuracao;
    }
}
