package com.example.flan_rent.data;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * One purchase or rent charge of a shop, stored by Gson as-is inside RentalShopData. The UUID is
 * kept as a string, as RentalShopData does.
 */
public class RentTransaction {
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public String playerUUID;
    public String playerName;
    public long amount;
    public String shopName;
    public String type;  // "PURCHASE" or "CHARGE"
    public String currency;
    public long timestamp;  // Epoch milliseconds

    public RentTransaction(UUID playerUUID, String playerName, long amount, String shopName, String type, String currency) {
        this.playerUUID = playerUUID != null ? playerUUID.toString() : null;
        this.playerName = playerName;
        this.amount = amount;
        this.shopName = shopName;
        this.type = type;
        this.currency = currency;
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getPlayerUUID() {
        if (playerUUID == null) return null;
        try {
            return UUID.fromString(playerUUID);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getFormattedTimestamp() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()).format(dateFormatter);
    }
}
