/*
 * Static state for the report screen: contact details, the subject line and photo file naming.
 * generatePhotoFileName makes a new path under the station folder on external storage and
 * remembers it. getFilePath and getContentUri both return that last path, so generatePhotoFileName
 * must be called first.
 */
package com.galrevex.common.windows;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Hashtable;

public class MyReportPage {
    public static Hashtable<String, Object> pageData;

    public static String contactPhone = "";
    public static String contactEmail;
    public static String emailSubjectLine;

    private static String mediaPrefix;
    private static String stationContentFolder;
    private static String filePath;

    public static void setMediaPrefix(String prefix) {
        mediaPrefix = prefix;
    }

    public static void setStationContentFolder(String folder) {
        stationContentFolder = folder;
    }

    public static void setEmailSubjectLine(String subjectLine) {
        emailSubjectLine = subjectLine;
    }

    // folder the photos are saved in
    public static String getContentUriRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + stationContentFolder;
    }

    // a new photo file name, kept for getFilePath / getContentUri
    public static String generatePhotoFileName() {
        // The millisecond time keeps names apart from one call to the next. For example, prefix
        // img_ gives <root>/<folder>/img_<millis>.jpg.
        filePath = getContentUriRoot() + "/" + mediaPrefix + System.currentTimeMillis() + ".jpg";
        return filePath;
    }

    public static String getFilePath() {
        return filePath;
    }

    public static Uri getContentUri() {
        // Wraps the last generated path as a file Uri.
        return Uri.fromFile(new File(filePath));
    }
}
