package com.privebex.sdk.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads APK assets.
 *
 * A missing asset throws FileNotFoundException (an IOException) at
 * open(); it surfaces as null. Callers treat null as "file absent".
 */
public final class AssetReader {

    /**
     * Read a whole asset as UTF-8 text, or null when the arguments are
     * empty or the asset is missing or unreadable.
     */
    public static String read(Context context, String assetName) {
        if (context == null || assetName == null || assetName.isEmpty()) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // Reads in 4 KB chunks until end of stream. A read failure midway returns null, never
            // partial text.
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            // Malformed UTF-8 bytes are replaced rather than rejected.
            return new String(buffer.toByteArray(), "UTF-8");
        } catch (IOException missing) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // best effort
                }
            }
        }
    }
}
