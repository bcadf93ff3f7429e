/*
 * Reads a language code from a string resource found by name in a chosen package.
 */
package com.velteno.libterms.utils;

import android.content.Context;

public final class LocalisationResourceUtils {

    private LocalisationResourceUtils() {
    }

    /**
     * The language of the velteno_ strings in use, from the velteno_languageCode string of the
     * resource package; null when there is none.
     */
    public static String languageCodeFromLocalisationFiles(Context context, String resourcePackageName) {
        int resourceId = context.getResources().getIdentifier("velteno_languageCode", "string", resourcePackageName);
        // getIdentifier returns 0 when no such string exists, so the code warns and returns null
        // rather than passing 0 to getString.
        if (resourceId == 0) {
            TermsLog.w("Terms", "No velteno_languageCode string in " + resourcePackageName);
            return null;
        }
        return context.getString(resourceId);
    }
}
