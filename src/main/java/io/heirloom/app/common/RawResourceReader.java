/*
 * Reads a raw resource fully into memory and decodes it as UTF-8 text.
 */
package io.heirloom.app.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RawResourceReader {

    /**
     * Reads the whole raw resource as UTF-8 text.
     */
    public String readResourceToString(Context context, int resourceId) throws IOException {
        InputStream in = context.getResources().openRawResource(resourceId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 only at the end of the stream; a chunk may be shorter than the
            // buffer, so only count bytes are copied.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            // Closing in finally releases the stream even when a read throws.
            in.close();
        }
    }
}
