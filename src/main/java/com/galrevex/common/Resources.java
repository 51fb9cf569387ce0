package com.galrevex.common;

import android.graphics.drawable.Drawable;

import java.io.InputStream;

public class Resources {

    public static Drawable getDrawable(Class<?> c, String local_file) {
        String path = "com/galrevex/common/resources/" + local_file;
        DebugLog.d("path -> " + path);

        InputStream is = c.getClassLoader().getResourceAsStream(path);

        return Drawable.createFromStream(is, path);
    }

}
