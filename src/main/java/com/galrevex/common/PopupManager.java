/*
 * Builds two alert dialogs for an activity. The About dialog shows the body of the About item last
 * chosen through AboutPage's static selection. The font picker is bound to StoryPage's static text
 * size: it writes the choice back, saves it and broadcasts RELOAD_STORY so the story view redraws
 * at the new size.
 */
package com.galrevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebSettings;

import com.galrevex.common.windows.AboutPage;
import com.galrevex.common.windows.StoryPage;

import java.util.Hashtable;

public class PopupManager {

    /**
     * Parallel arrays: the label at index i names the size at index i, so both must keep the same
     * length and order.
     */
    private static final CharSequence[] FONT_LABELS = {"Normal", "Larger", "Largest"};
    private static final WebSettings.TextSize[] FONT_SIZES = {
            WebSettings.TextSize.NORMAL, WebSettings.TextSize.LARGER, WebSettings.TextSize.LARGEST};

    // Dialog 2: the About item chosen last (AboutPage.selectedSection / selectedLabel)
    public static Dialog createAboutDialog(Activity activity) {
        Hashtable<String, Object> item = AboutPage.getItemInSectionWithLabel(
                AboutPage.selectedSection, AboutPage.selectedLabel);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AboutPage.selectedLabel);
        // The body is stored with <br> line breaks; they become newlines because an AlertDialog
        // message is plain text.
        builder.setMessage(((String) item.get("body")).replaceAll("<br>", "\n"));
        builder.setPositiveButton("OK", null);

        return builder.create();
    }

    // Dialog 1: story text size; a choice is saved and the story redrawn
    public static Dialog createFontSelector(final Activity activity) {
        // Stays at Normal (index 0) when the current size is none of the three.
        int checked = 0;
        for (int i = 0; i < FONT_SIZES.length; i++) {
            if (FONT_SIZES[i] == StoryPage.webviewTextSize) {
                checked = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Font Size");
        builder.setSingleChoiceItems(FONT_LABELS, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StoryPage.webviewTextSize = FONT_SIZES[which];
                StoryPage.saveFontPreference();
                // The size is stored and saved before the broadcast, so whatever handles
                // RELOAD_STORY already reads the new value.
                activity.sendBroadcast(new Intent("RELOAD_STORY"));
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
