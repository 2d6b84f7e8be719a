package br.com.galnomex.guara.Repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the settings table, which ships with its default rows, and the alerts
 * table.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String NOME_BANCO = "guara.db";
    private static final int VERSAO = 1;

    public static final String TABELA_CONFIGURACAO = "configuracao";
    public static final String TABELA_ALERTA = "alerta";

    public DataBaseHelper(Context context) {
        super(context, NOME_BANCO, null, VERSAO);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABELA_CONFIGURACAO + " ("
                + "ra_nome TEXT PRIMARY KEY, "
                + "ra_informacao TEXT, "
                + "ra_complemento TEXT, "
                + "ra_configuracao TEXT)");
        db.execSQL("CREATE TABLE " + TABELA_ALERTA + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ra_datahora TEXT, "
                + "ra_device_name TEXT, "
                + "ra_alerta TEXT)");

        // Ask for a password at start: "sim" asks, anything else does not; ra_complemento holds
        // the password.
        InserirConfiguracao(db, "pedeSenha", "nao", "", "");
        // Map type in ra_complemento, traffic layer in ra_configuracao.
        InserirConfiguracao(db, "configuracoes", "", "mapa_normal", "traffic_off");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }

    private void InserirConfiguracao(SQLiteDatabase db, String nome, String informacao, String complemento, String configuracao) {
        ContentValues values = new ContentValues();
        values.put("ra_nome", nome);
        values.put("ra_informacao", informacao);
        values.put("ra_complemento", complemento);
        values.put("ra_configuracao", configuracao);
        db.insert(TABELA_CONFIGURACAO, null, values);
    }
}
