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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rent payments that could not be taken yet, kept beside the shops in
 * flan_rent_data/pending_payments.json, keyed by the renter's UUID string.
 */
public class PendingPaymentData {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRentMod");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = Paths.get("flan_rent_data", "pending_payments.json");

    public static class PendingPaymentEntry {
        public String plotName;
        public long amount;

        public PendingPaymentEntry(String plotName, long amount) {
            this.plotName = plotName;
            this.amount = amount;
        }
    }

    public static Map<String, List<PendingPaymentEntry>> load() {
        if (!Files.exists(FILE)) {
            return new HashMap<>();
        }
        try (Reader reader = new FileReader(FILE.toFile())) {
            Map<String, List<PendingPaymentEntry>> payments = GSON.fromJson(reader, new TypeToken<HashMap<String, List<PendingPaymentEntry>>>() { }.getType());
            return payments != null ? payments : new HashMap<>();
        } catch (IOException e) {
            LOGGER.error("Failed to load pending payments", e);
            return new HashMap<>();
        }
    }

    public static void save(Map<String, List<PendingPaymentEntry>> payments) {
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = new FileWriter(FILE.toFile())) {
                GSON.toJson(payments, writer);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to save pending payments", e);
        }
    }
}
