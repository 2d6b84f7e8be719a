/*
 * Reads and updates single named rows of the settings table, keyed by ra_nome. GetConfig copies
 * the four text columns of the matching row into a ConfigModel. Atualizar writes the other three
 * columns back under the model's name. Rows are only updated here, never inserted, so a name must
 * already exist, as the default rows from DataBaseHelper.onCreate do.
 */
package br.com.galnomex.guara.Repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.galnomex.guara.Model.ConfigModel;

/**
 * Reads and writes the rows of the settings table.
 */
public class ConfigRepository {

    private DataBaseHelper dataBaseHelper;

    public ConfigRepository(Context context) {
        dataBaseHelper = new DataBaseHelper(context);
    }

    /**
     * Returns the setting called name, or null if there is no such row.
     */
    public ConfigModel GetConfig(String name) {
        ConfigModel configModel = null;
        Cursor cursor = dataBaseHelper.getReadableDatabase().query(DataBaseHelper.TABELA_CONFIGURACAO,
                new String[]{"ra_nome", "ra_informacao", "ra_complemento", "ra_configuracao"},
                "ra_nome = ?", new String[]{name}, null, null, null);
        // ra_nome is the primary key, so at most one row matches. With no match, moveToFirst is
        // false and the result stays null.
        if (cursor.moveToFirst()) {
            configModel = new ConfigModel();
            configModel.setRa_nome(cursor.getString(0));
            configModel.setRa_informacao(cursor.getString(1));
            configModel.setRa_complemento(cursor.getString(2));
            configModel.setRa_configuracao(cursor.getString(3));
        }
        cursor.close();
        return configModel;
    }

    /**
     * Writes the three values of the model back to its row.
     */
    public void Atualizar(ConfigModel configModel) {
        ContentValues values = new ContentValues();
        values.put("ra_informacao", configModel.getRa_informacao());
        values.put("ra_complemento", configModel.getRa_complemento());
        values.put("ra_configuracao", configModel.getRa_configuracao());
        // A name with no row updates nothing and raises no error, so the change does not reach the
        // database.
        dataBaseHelper.getWritableDatabase().update(DataBaseHelper.TABELA_CONFIGURACAO, values,
                "ra_nome = ?", new String[]{configModel.getRa_nome()});
    }
}
