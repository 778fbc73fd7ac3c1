package com.melritor.RNSendIntent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Decodes the base64 images that JS hands to the sharing module.
 */
public class ImageBase64 {

    /**
     * Accepts plain base64 or a data URL ("data:image/png;base64,..."). Returns null when the
     * bytes are not an image.
     */
    public static Bitmap decodeBase64(String base64, Context context) {
        final String data = base64.startsWith("data:") ? base64.substring(base64.indexOf(',') + 1) : base64;
        final byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
