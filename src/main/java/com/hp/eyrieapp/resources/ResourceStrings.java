package com.hp.eyrieapp.resources;

import com.hp.eyrieapp.QuorraGlobalClass;

/**
 * Looks up string resources through the application context, so the text follows the language
 * that QuorraGlobalClass.setLanguage last set.
 */
public class ResourceStrings {

    public static String getString2(int id) {
        return QuorraGlobalClass.getAppContext().getResources().getString(id);
    }
}
