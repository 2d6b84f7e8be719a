/*
 * Holds small helpers for the app's screens: formatting a date in São Paulo time, showing a
 * waiting dialog, making text URL-friendly by removing accents and percent-encoding a few
 * characters, building a shareable message with a map directions link, and normalising Brazilian
 * phone numbers to a 55 + area code + nine-prefixed form. The static helpers need no instance; the
 * constructor only creates a GetCityByLocation.
 */
package br.com.galnomex.guara.Util;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import br.com.galnomex.guara.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {

    private GetCityByLocation getEndereco;

    private String status,diff,address;

    public Tools(){
        getEndereco = new GetCityByLocation();
    }

    public String FormataData(Date data)
    {
        // A new formatter per call keeps this free of shared state, since SimpleDateFormat
        // instances are not thread-safe.
        SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
        dt.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return dt.format(data);
    }

    public Dialog DialogEspera(Dialog dialog,Context context,String msg){

            // The passed-in dialog is replaced, so the caller must keep the returned one to
            // dismiss it later; setCancelable(true) lets the user close it with back.
            dialog = new Dialog(context);
            dialog.setContentView(R.layout.progress_bar);
            dialog.setCancelable(true);
            TextView message = dialog.findViewById(R.id.message);
            message.setText(msg);
            dialog.show();

        return dialog;
    }

    private String EscreveIgnicao(boolean ignicao)
    {
        try
        {
            return ignicao ? "Ligada" : "Desligada" ;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return "Nâo há ignição!";
    }

    public static String TrocaCaracteresEspeciais(String s) {
        if(s == null)
            return null;
        if(s.isEmpty())
            return s;
        // The two strings are parallel: the character at index i in the first maps to the one at
        // index i in the second, so they must keep the same length and order.
        String sCaracterEspecial = "ÁÉÍÓÚáéíóúÂÊÎÔÛâêîôûÃÕÇçÃãÕõÀÈÌÒÙàèìòùÄËÏÖÜäëïöü";
        String sSemCaracterEspecial = "AEIOUaeiouAEIOUaeiouAOCcAaOoAEIOUaeiouAEIOUaeiou";
        Matcher matcher = Pattern.compile("[" + sCaracterEspecial + "]").matcher(s);
        while (matcher.find()) {
            // Replacement is char for char, so the string keeps its length and positions found in
            // the original still index correctly; "São" becomes "Sao".
            char k = s.charAt(matcher.start());
            int i;
            if((i = sCaracterEspecial.indexOf(k)) < 0)
                continue;
            s = s.replace(k, sSemCaracterEspecial.charAt(i));
        }

        // Percent-encode characters that are reserved in URLs
        s = s.replaceAll("%","%25");
        // Because "%" was encoded first, the "%" added by these escapes is not re-encoded: "a b%"
        // becomes "a b%25", then "a%20b%25".
        s = s.replaceAll(" ","%20");
        s = s.replaceAll("!","%21");
        s = s.replaceAll("#","%23");
        s = s.replaceAll("&","%26");
        s = s.replaceAll("=","%3D");
        s = s.replaceAll(":","%3A");
        s = s.replaceAll(";","%3B");

        return s;
    }

    public String CompartilharRota(double lat, double lon, String veiculo, String numeroTerminal)
    {
        StringBuilder builder = new StringBuilder();
        // The terminal number is shown under the "Placa" label, followed by the directions link on
        // its own line.
        builder.append("Veículo: "+veiculo).append("\n")
                .append("Placa: "+numeroTerminal).append("\n");

        Uri.Builder geo = new Uri.Builder();
        geo.scheme("https")
                .authority("www.google.com")
                .appendPath("maps")
                .appendPath("dir")
                .appendPath("")
                .appendQueryParameter("api","1")
                .appendQueryParameter("destination", lat + "," + lon);
        builder.append(geo.toString());
        return builder.toString();
    }

    public static String FormatPhone(String telefone)
    {
        try
        {
            // Spaces, parentheses and hyphens are stripped first, so "(11) 3333-4444" becomes
            // "1133334444" before the length checks.
            String t = telefone.replaceAll(" ","");
            t = t.replaceAll("\\(","");
            t = t.replaceAll("\\)","");
            t = t.replaceAll("-","");
            if(t.length()>=10) {
                if(t.length()==10){
                    // Ten digits are area code plus eight: "1133334444" becomes "5511933334444".
                    return "55"+t.substring(0,2)+"9"+t.substring(2,t.length());
                }
                if(t.length()==11){
                    if(t.substring(0,1).equals("0")){
                        // A leading 0 is a trunk prefix: "01133334444" becomes "5511933334444";
                        // eleven digits without it already carry the 9 and only get "55".
                        return "55"+t.substring(1,3)+"9"+t.substring(3,t.length());
                    }
                    return "55"+t;
                }
                if (t.length() == 12) {
                    if(t.substring(0,1).equals("0")){
                        return "55"+t.substring(1,t.length());
                    }
                    // Twelve digits without 0 are read as 55 + area + eight digits: "551133334444"
                    // becomes "5511933334444".
                    return t.substring(0,4)+"9"+t.substring(4,t.length());
                }
                if(t.length() == 13){
                    if (t.substring(0,1).equals("+")){
                        // "+551133334444" drops the plus and gets the 9 after "5511"; thirteen
                        // digits without a plus are returned unchanged.
                        return t.substring(1,5)+"9"+t.substring(5,t.length());
                    }
                    return t;
                }
                if(t.length()==14){
                    if(t.substring(0,1).equals("+")){
                        return t.substring(1,t.length());
                    }
                }
            }
        }catch (Exception e){
            // A null input throws here and yields "", as do lengths under 10 or over 14 and
            // fourteen characters without a leading plus.
            return "";
        }
        return "";
    }

    public static String FormatPhoneCall(String tel)
    {
        // Drops the first two characters, the "55" added by FormatPhone: "5511933334444" becomes
        // "11933334444"; inputs shorter than two characters throw.
        return tel.substring(2,tel.length());
    }

}
