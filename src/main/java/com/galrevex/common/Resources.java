/*
 * Loads a Drawable from a class-path resource under the package's resources folder, returning null
 * if closing the stream fails.
 */
package com.galrevex.common;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class Resources {

    public static Drawable getDrawable(Class<?> c, String local_file) {
        String path = "com/galrevex/common/resources/" + local_file;
        DebugLog.d("path -> " + path);

        // try-with-resources closes the stream after decoding; a null stream from a missing
        // resource is skipped at close.
        try (InputStream is = c.getClassLoader().getResourceAsStream(path)) {
            return Drawable.createFromStream(is, path);
        } catch (IOException e) {
            // only closing the class-path stream can throw here
            return null;
        }
    }

}
