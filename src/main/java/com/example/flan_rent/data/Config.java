/*
 * Holds two settings in one static Settings object that Gson fills from the JSON file. Until
 * loadConfig runs, the getters return the defaults: BlueMap on and preference AUTO.
 */
package com.example.flan_rent.data;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings in config/flan_rent.json, written with its defaults when missing.
 */
public class Config {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static final Path FILE = Paths.get("config", "flan_rent.json");

    /** Which currency mod to use when several are loaded. AUTO keeps the priority order. */
    public enum CurrencyPreference {
        AUTO,
        LIGHTMANS_CURRENCY,
        NUMISMATICS,
        COBBLEDOLLARS,
        IMPACTOR
    }

    private static class Settings {
        boolean blueMapEnabled = true;
        CurrencyPreference currencyPreference = CurrencyPreference.AUTO;
    }

    /**
     * Replaced as a whole on each load, so getters that run after a reload see only the new
     * values.
     */
    private static Settings settings = new Settings();

    /**
     * A missing file is created with the defaults. A file that can't be read falls back to
     * defaults without being rewritten. Fields absent from the file keep their initializer values,
     * because Gson builds Settings through its no-argument constructor.
     */
    public static void loadConfig() {
        if (!Files.exists(FILE)) {
            settings = new Settings();
            JsonFiles.write(FILE, settings);
            return;
        }
        Settings loaded = JsonFiles.read(FILE, Settings.class);
        settings = loaded != null ? loaded : new Settings();
        // An unknown preference reads as null
        if (settings.currencyPreference == null) {
            settings.currencyPreference = CurrencyPreference.AUTO;
        }
        LOGGER.info("Flan Rent config loaded: BlueMap {}, currency preference {}",
            settings.blueMapEnabled ? "enabled" : "disabled", settings.currencyPreference);
    }

    public static boolean isBlueMapEnabled() {
        return settings.blueMapEnabled;
    }

    public static CurrencyPreference getCurrencyPreference() {
        return settings.currencyPreference;
    }
}
