package br.com.galnomex.guara.Util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Turns a device photo sent as Base64 image data into a bitmap.
 */
public class GerarIcone {

    /**
     * Accepts the bare Base64 text or a data URL ("data:image/png;base64,..."). Returns null when
     * the bytes are not an image. res is not needed to decode.
     */
    public Bitmap decodeString2Bitmap(Resources res, String data) {
        if (data.startsWith("data:")) {
            data = data.substring(data.indexOf(',') + 1);
        }
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
