package com.example.flan_rent.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each player's default bank name for new rental plots, in flan_rent_data/default_banks.json.
 */
public class PlayerDefaultBankManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRentMod");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = Paths.get("flan_rent_data", "default_banks.json");
    private static Map<String, String> defaultBanks = new HashMap<>();

    public static void loadDefaultBanks() {
        defaultBanks = new HashMap<>();
        if (!Files.exists(FILE)) {
            return;
        }
        try (Reader reader = new FileReader(FILE.toFile())) {
            Map<String, String> loaded = GSON.fromJson(reader, new TypeToken<HashMap<String, String>>() { }.getType());
            if (loaded != null) {
                defaultBanks = loaded;
            }
        } catch (IOException e) {
            LOGGER.error("Failed to load default banks", e);
        }
    }

    public static String getDefaultBank(UUID playerUUID) {
        return defaultBanks.get(playerUUID.toString());
    }

    public static void setDefaultBank(UUID playerUUID, String bankName) {
        defaultBanks.put(playerUUID.toString(), bankName);
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = new FileWriter(FILE.toFile())) {
                GSON.toJson(defaultBanks, writer);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to save default banks", e);
        }
    }
}
