/*
 * Turns the map of queued rent payments into one JSON file and back, keyed by the renter's UUID
 * string. Each save rewrites the whole file.
 */
package com.example.flan_rent.data;

import com.google.gson.reflect.TypeToken;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rent payments that could not be taken yet, kept beside the shops in
 * flan_rent_data/pending_payments.json, keyed by the renter's UUID string.
 */
public class PendingPaymentData {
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
        // The anonymous TypeToken subclass keeps the generic map type for Gson. A missing or
        // unreadable file gives a new empty map instead of null.
        Map<String, List<PendingPaymentEntry>> payments = JsonFiles.read(FILE, new TypeToken<HashMap<String, List<PendingPaymentEntry>>>() { }.getType());
        return payments != null ? payments : new HashMap<>();
    }

    /**
     * The whole map overwrites the file. A write error is logged by JsonFiles and is not thrown to
     * the caller.
     */
    public static void save(Map<String, List<PendingPaymentEntry>> payments) {
        JsonFiles.write(FILE, payments);
    }
}
