/*
 * Turns a list of OperadoraModel items into spinner rows by reading a caller-chosen set of fields
 * from each item through reflection and joining their values with " - ". Both the closed view and
 * the drop-down view are built by createResource, which differ only in the platform layout they
 * inflate. createResource recycles row views through a ViewHolder stored as the view's tag, so
 * only freshly inflated rows call findViewById. The list and field-name array are the ones passed
 * to the constructor, read on every call.
 */
package br.com.galnomex.guara.Util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import br.com.galnomex.guara.Model.OperadoraModel;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

public class SpinnerOperadoras<T> extends BaseAdapter implements SpinnerAdapter {

        private List<OperadoraModel> lista;
        private LayoutInflater meuLayoutInflater;
        private String[] camposDescricao;
        private final static String SEPARADOR_PADRAO = " - ";

        public SpinnerOperadoras(Context context, List<OperadoraModel> list, String[] camposDescricao) {

            this.lista = list;
            this.camposDescricao = camposDescricao;
            this.meuLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {

            return lista.size();

        }

        @SuppressWarnings("unchecked")
        @Override
        public T getItem(int position) {

            return (T) lista.get(position);

        }

        @Override
        public long getItemId(int position) {

            // The id is the position itself, so an item's id changes if items before it are
            // inserted or removed.
            return position;

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            return createResource(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
        }

        @SuppressWarnings("unchecked")
        public View createResource(int position, View convertView, ViewGroup parent, int resource) {
            StringBuilder dados = new StringBuilder();

            for (int indice = 0; indice < camposDescricao.length; indice++) {
                // A field that is null, missing or unreadable adds nothing; every name in
                // camposDescricao must be a field declared on the item's own class.
                dados.append(Objects.toString(obterValorDoCampoProcurado((T) lista.get(position), camposDescricao[indice]), ""));
                // The separator goes only between fields and is added even when a value is empty;
                // for fields with values "A" and null the text is "A - ".
                if (indice != camposDescricao.length - 1) {
                    dados.append(SEPARADOR_PADRAO);
                }
            }

            ViewHolder holder;

            // Inflating with attachToRoot false leaves attaching the row to the spinner; the
            // holder is created once per new view and then reused.
            if (convertView == null) {
                convertView = meuLayoutInflater.inflate(resource, parent, false);
                holder = new ViewHolder();
                // Both simple_spinner_item and simple_spinner_dropdown_item expose their text as
                // android.R.id.text1, so one holder works for both layouts.
                holder.descricao = convertView.findViewById(android.R.id.text1);

                convertView.setTag(holder);
            } else {
                // Only views inflated here carry a ViewHolder tag, so a recycled view from
                // elsewhere would not have one.
                holder = (ViewHolder) convertView.getTag();
            }

            holder.descricao.setText(dados.toString());

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return createResource(position, convertView, parent, android.R.layout.simple_spinner_item);

        }

        public class ViewHolder {
            public TextView descricao;
        }

        // Reads the named field of the item by reflection; returns null if it cannot be read
        private Object obterValorDoCampoProcurado(T item, String campo) {
            try {
                // getDeclaredField looks only at the item's runtime class, so fields inherited
                // from a superclass are not found and end in NoSuchFieldException.
                Field field = item.getClass().getDeclaredField(campo);
                // Opening access lets private model fields be read.
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                return field.get(item);
            } catch (SecurityException e) {
                // Every failure only logs the field and class name and then falls through to the
                // null return.
                Log.e(getClass().getName(), campo + " da classe" + item.getClass().getName());
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), campo + " da classe" + item.getClass().getName());
            } catch (IllegalAccessException e) {
                Log.e(getClass().getName(), campo + " da classe" + item.getClass().getName());
            } catch (NoSuchFieldException e) {
                Log.e(getClass().getName(), campo + " da classe" + item.getClass().getName());
            }

            return null;
        }
}
