/*
 * Carries the set of dialog items to hide into TermsActivity as a list of enum ordinals.
 */
package com.velteno.libterms;

import java.util.ArrayList;

/**
 * The game's choice of items the terms dialog leaves out.
 */
public final class TermsUIConfig {

    public enum TermsUIItem {
        TERMS_OF_SERVICE_BUTTON,
        PRIVACY_POLICY_BUTTON,
        EULA_BUTTON
    }

    private final ArrayList<Integer> hiddenItems = new ArrayList<Integer>();

    /**
     * Each item is kept as its ordinal. No arguments hides nothing, and a repeated item is stored
     * twice.
     */
    public TermsUIConfig(TermsUIItem... itemsToHide) {
        for (TermsUIItem item : itemsToHide) {
            hiddenItems.add(item.ordinal());
        }
    }

    /**
     * The ordinals of the hidden items, as TermsActivity reads them from its "uiConfig" extra.
     */
    public ArrayList<Integer> uiConfigAsArrayList() {
        // A copy, so changing the returned list does not change this config.
        return new ArrayList<Integer>(hiddenItems);
    }
}
