/*
 * Serves UI texts and user settings from two chained Properties tables: the texts are loaded once
 * from the class path, and the settings, with the texts as their defaults, are loaded from the
 * home-folder file if it exists. Lookups try settings, then texts, then the caller's default; each
 * set rewrites the settings file at once.
 */
package com;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Texts come from resources.properties beside this class; user settings are kept in
 * .scanner.properties in the user's home folder, are looked up first, and are written when set.
 */
public class ResourceManager
{
    private final Properties texts = new Properties();
    /**
     * Because texts are this table's defaults, getProperty falls back to them, while store writes
     * only the settings' own entries, never the texts.
     */
    private final Properties settings = new Properties(texts);
    private final File settingsFile = new File(System.getProperty("user.home"), ".scanner.properties");

    public ResourceManager()
    {
        try (InputStream in = ResourceManager.class.getResourceAsStream("resources.properties")) {
            texts.load(in);
        } catch(IOException ie) {
            throw new IllegalStateException("Cannot load resources.properties", ie);
        }
        if (settingsFile.exists()) {
            try (InputStream in = new FileInputStream(settingsFile)) {
                settings.load(in);
            } catch(IOException ie) {
                // An unreadable settings file is only logged; lookups then fall back to the texts.
                DebugLog.logger.warn("Cannot read " + settingsFile, ie);
            }
        }
    }

    /** Returns the key itself when it is unknown. */
    public String getString(String key)
    {
        return getString(key, key);
    }

    public String getString(String key, String defaultValue)
    {
        return settings.getProperty(key, defaultValue);
    }

    public String getString(String key, Object[] args)
    {
        // An unknown key is used as the pattern itself; for example, a pattern "{0} barcodes" with
        // args {3} gives "3 barcodes".
        return MessageFormat.format(getString(key), args);
    }

    public boolean getBoolean(String key)
    {
        // An absent key reads as "false", and any value other than "true", ignoring case, is
        // false.
        return Boolean.parseBoolean(getString(key, "false"));
    }

    public void setString(String key, String value)
    {
        settings.setProperty(key, value);
        // The whole settings table is rewritten on every call; if the write fails, the user is
        // told, but the new value stays in memory.
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            settings.store(out, "Scanner upload settings");
        } catch(IOException ie) {
            ErrorReporter.report(getString("rw.msg.setserr"), ie);
        }
    }

    public void setBoolean(String key, boolean value)
    {
        setString(key, String.valueOf(value));
    }
}
