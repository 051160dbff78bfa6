/*
 * Loads key-value settings from a properties file in the app's assets once, when the object is
 * built, and answers typed queries on them. Flags are parsed with Boolean.parseBoolean and default
 * to false. Factors are parsed with Double.parseDouble and default to 1.0. Strings default to
 * empty, and every value is trimmed first.
 */
package com.welbebex.android.qbook;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The book's settings, read from config.properties in the assets. A missing key takes the default
 * given here.
 */
public class ConfigManager {
    private final Properties properties = new Properties();

    /**
     * Fails at once: an absent or unreadable file becomes an IllegalStateException, so no instance
     * exists without loaded properties.
     */
    public ConfigManager(Context context) {
        try (InputStream in = context.getAssets().open("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("config.properties is missing from the assets", e);
        }
    }

    private boolean flag(String key) {
        // Any text other than a case-insensitive "true" yields false, so "yes" or "1" count as
        // off.
        return Boolean.parseBoolean(properties.getProperty(key, "false").trim());
    }

    private double factor(String key) {
        // A value that is not a number throws NumberFormatException to the caller; " 0.9 " parses
        // as 0.9 after the trim.
        return Double.parseDouble(properties.getProperty(key, "1.0").trim());
    }

    public boolean useChapterInsteadOfLanguage() {
        return flag("useChapterInsteadOfLanguage");
    }

    /**
     * Store links, comma separated in the settings.
     */
    public String[] playStoreItems() {
        String items = properties.getProperty("playStoreItems", "").trim();
        // The regex also strips spaces around each comma, so "a , b" gives {"a", "b"}; the empty
        // check avoids split returning one empty element.
        return items.isEmpty() ? new String[0] : items.split("\\s*,\\s*");
    }

    public Boolean showTopCreditImage() {
        return flag("showTopCreditImage");
    }

    public Boolean showBottomCreditImage() {
        return flag("showBottomCreditImage");
    }

    public boolean isSignLanguageBook() {
        return flag("isSignLanguageBook");
    }

    public boolean isComic() {
        return flag("isComic");
    }

    /**
     * A colour Color.parseColor accepts, or "" for none.
     */
    public String backgroundColor() {
        return properties.getProperty("backgroundColor", "").trim();
    }

    public boolean DrawDebugBorder() {
        return flag("drawDebugBorder");
    }

    public double GetParagraphAdjustFactorWidth() {
        return factor("paragraphAdjustFactorWidth");
    }

    public double GetParagraphAdjustFactorHeight() {
        return factor("paragraphAdjustFactorHeight");
    }

    public double GetParagraphAdjustFactorX() {
        return factor("paragraphAdjustFactorX");
    }

    public double GetParagraphAdjustFactorY() {
        return factor("paragraphAdjustFactorY");
    }

    public String defaultLanguageName() {
        return properties.getProperty("defaultLanguageName", "").trim();
    }

    /**
     * The book's video in the expansion folder, played by the video button.
     */
    public String bookVideoFile() {
        return properties.getProperty("bookVideoFile", "").trim();
    }
}
