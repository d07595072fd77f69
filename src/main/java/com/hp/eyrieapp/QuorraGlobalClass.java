package com.hp.eyrieapp;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A class containing data that needs global access.
 */
public class QuorraGlobalClass extends Application {

    /**
     * Returns null until onCreate below has run, because appContext is assigned only there.
     */
    public static Context getAppContext() {
        return QuorraGlobalClass.appContext;
    }

    private static Context appContext;
    public static String defaultLanguage = "en";
    public static String spanishLanguage = "es";

    private String language = defaultLanguage;
    private boolean debugMode = true;

    /**
     * Get the current language.
     *
     * @return current language
     */
    public String getLanguage() {
        return language;
    }

    /*
     * Set current language and set locale.
     *
     * @param lang
     *        The language string
     */
    public void setLanguage(String lang) {
        language = lang;
        // The new locale becomes the JVM default and is pushed into the base context's resources,
        // so resources looked up afterwards use the chosen language.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Set debug mode.
     *
     * @param debugMode  Debug mode setting
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Get the debug mode setting.
     *
     * @return debug mode setting
     */
    public boolean getDebugMode() {
        return debugMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned after super.onCreate, so getAppContext works for any code running once the
        // application exists.
        QuorraGlobalClass.appContext = this;
    }

}
