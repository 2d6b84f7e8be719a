/*
 * Stores and reads alert rows in DataBaseHelper's alert table. Inserir writes the date-time,
 * device name and alert text. SelecionarTodos reads them back ordered by the auto-increment id,
 * and ExcluirTudo empties the table. Each repository builds its own DataBaseHelper on the given
 * context.
 */
package br.com.galnomex.guara.Repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.galnomex.guara.Model.AlertaModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the alerts received by push.
 */
public class AlertasRepository {

    private DataBaseHelper dataBaseHelper;

    public AlertasRepository(Context context) {
        dataBaseHelper = new DataBaseHelper(context);
    }

    public void Inserir(AlertaModel alertaModel) {
        ContentValues values = new ContentValues();
        values.put("ra_datahora", alertaModel.getRa_datahora());
        values.put("ra_device_name", alertaModel.getRa_device_name());
        values.put("ra_alerta", alertaModel.getRa_alerta());
        dataBaseHelper.getWritableDatabase().insert(DataBaseHelper.TABELA_ALERTA, null, values);
    }

    /**
     * Every alert, newest first.
     */
    public List<AlertaModel> SelecionarTodos() {
        List<AlertaModel> alertas = new ArrayList<>();
        // Ordering by id rather than by ra_datahora means the newest alert is the last one
        // inserted. The loop reads the three selected columns by position 0 to 2.
        Cursor cursor = dataBaseHelper.getReadableDatabase().query(DataBaseHelper.TABELA_ALERTA,
                new String[]{"ra_datahora", "ra_device_name", "ra_alerta"},
                null, null, null, null, "id DESC");
        // On a fresh cursor, moveToNext goes to the first row. An empty table gives an empty list,
        // never null.
        while (cursor.moveToNext()) {
            AlertaModel alertaModel = new AlertaModel();
            alertaModel.setRa_datahora(cursor.getString(0));
            alertaModel.setRa_device_name(cursor.getString(1));
            alertaModel.setRa_alerta(cursor.getString(2));
            alertas.add(alertaModel);
        }
        cursor.close();
        return alertas;
    }

    public void ExcluirTudo() {
        // A null where clause deletes every row. SQLite's AUTOINCREMENT counter is not reset, so
        // ids for new alerts keep rising.
        dataBaseHelper.getWritableDatabase().delete(DataBaseHelper.TABELA_ALERTA, null, null);
    }
}
