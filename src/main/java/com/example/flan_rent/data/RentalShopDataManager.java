/*
 * Stores every rental shop as one pretty-printed JSON array in flan_rent_data/rental_shops.json
 * and reads it back into a map keyed by shop name. loadShops fills in a missing dimension and,
 * when Lightmans Currency is the loaded currency mod, a missing coin type. If either change
 * happens, it writes the file again through saveShops, so a later load finds nothing to change.
 * Both methods log I/O errors instead of throwing them.
 */
package com.example.flan_rent.data;

import com.example.flan_rent.CurrencyModCompat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RentalShopDataManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRentMod");
    /**
     * One shared instance converts shops to JSON trees when saving and parses the array and each
     * element when loading.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DATA_FOLDER = "flan_rent_data";
    private static final String SHOPS_FILE = "rental_shops.json";

    // Save all rental shops to disk
    public static void saveShops(Map<String, Object> shops, ServerLevel serverLevel) {
        try {
            // A relative path, so the folder resolves against the server process's working
            // directory.
            Path dataPath = Paths.get(DATA_FOLDER);
            if (!Files.exists(dataPath)) {
                Files.createDirectories(dataPath);
            }

            // Collect shop entries into a JsonArray for easier reading
            JsonArray shopsArray = new JsonArray();
            // Only map values are written, so keys are not stored, and loading rebuilds each key
            // from the shop's name.
            for (Object shopObj : shops.values()) {
                if (shopObj instanceof RentalShopData) {
                    shopsArray.add(GSON.toJsonTree((RentalShopData) shopObj));
                }
            }

            File file = new File(dataPath.toFile(), SHOPS_FILE);
            // FileWriter replaces the whole file with the current set of shops on every save.
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(shopsArray, writer);
            }

            LOGGER.info("Saved {} rental shops to disk", shopsArray.size());
        } catch (IOException e) {
            LOGGER.error("Failed to save rental shop data", e);
        }
    }

    // Load all rental shops from disk
    public static Map<String, RentalShopData> loadShops() {
        Map<String, RentalShopData> shops = new HashMap<>();
        // Set by either migration step, so the file is rewritten at most once per load, however
        // many shops changed.
        boolean migratedData = false;  // Track whether any shop was migrated

        try {
            Path dataPath = Paths.get(DATA_FOLDER);
            File file = new File(dataPath.toFile(), SHOPS_FILE);

            if (!file.exists()) {
                LOGGER.info("No existing rental shop data found, starting fresh");
                return shops;
            }

            try (FileReader reader = new FileReader(file)) {
                // Gson returns null for an empty file, which the next check handles by loading no
                // shops.
                JsonArray shopsArray = GSON.fromJson(reader, JsonArray.class);

                if (shopsArray != null) {
                    for (JsonElement element : shopsArray) {
                        // Gson builds each shop with the no-argument constructor, so fields
                        // missing from the JSON keep its defaults, such as isAdminClaimed being
                        // true.
                        RentalShopData shopData = GSON.fromJson(element, RentalShopData.class);
                        // Entries without a name are dropped because the name is the map key; if
                        // two entries share a name, the later one replaces the earlier.
                        if (shopData != null && shopData.name != null) {
                            // Migrate old shops without dimension field
                            if (shopData.dimension == null || shopData.dimension.isBlank()) {
                                shopData.dimension = "minecraft:overworld";
                                migratedData = true;
                                LOGGER.info("Migrated shop '{}' to default dimension '{}'", shopData.name, shopData.dimension);
                            }
                            
                            // LIGHTMANS CURRENCY MIGRATION: Old shops without currency type
                            // If lightmansCoinType is null and Lightmans Currency is loaded, default to gold coins
                            if (shopData.lightmansCoinType == null && CurrencyModCompat.getLoadedCurrencyMod() == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                                shopData.lightmansCoinType = "lightmanscurrency:gold_coin";
                                migratedData = true;
                                LOGGER.info("Migrated shop '" + shopData.name + "' to use coins (was null)");
                            }
                            
                            // A shop with a blank dimension and a null coin type, loaded while
                            // Lightmans Currency is active, gets both defaults and sets the flag
                            // once.
                            shops.put(shopData.name, shopData);
                        }
                    }
                }
            }

            // If we migrated old data, save it to disk immediately
            if (migratedData) {
                // Passes a copy of the map, so the write iterates a snapshot rather than the map
                // being returned.
                saveShops(new HashMap<>(shops), null);
                LOGGER.info("Persisted migrated rental shop data to disk");
            }

            LOGGER.info("Loaded {} rental shops from disk", shops.size());
        } catch (IOException e) {
            LOGGER.error("Failed to load rental shop data", e);
        }

        // After an I/O error this returns whatever shops were added before the failure, which may
        // be none.
        return shops;
    }
}
