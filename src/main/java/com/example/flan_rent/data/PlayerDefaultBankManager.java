/*
 * Keeps a player-UUID-to-bank-name map in memory and writes the whole map to its JSON file on
 * every change.
 */
package com.example.flan_rent.data;

import com.google.gson.reflect.TypeToken;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Each player's default bank name for new rental plots, in flan_rent_data/default_banks.json.
 */
public class PlayerDefaultBankManager {
    private static final Path FILE = Paths.get("flan_rent_data", "default_banks.json");
    private static Map<String, String> defaultBanks = new HashMap<>();

    public static void loadDefaultBanks() {
        Map<String, String> loaded = JsonFiles.read(FILE, new TypeToken<HashMap<String, String>>() { }.getType());
        // A missing or unreadable file leaves an empty map.
        defaultBanks = loaded != null ? loaded : new HashMap<>();
    }

    public static String getDefaultBank(UUID playerUUID) {
        // Returns null for a player who never set a default bank.
        return defaultBanks.get(playerUUID.toString());
    }

    /**
     * If this runs before loadDefaultBanks, the file is overwritten with only the entries set
     * since startup.
     */
    public static void setDefaultBank(UUID playerUUID, String bankName) {
        defaultBanks.put(playerUUID.toString(), bankName);
        JsonFiles.write(FILE, defaultBanks);
    }
}
