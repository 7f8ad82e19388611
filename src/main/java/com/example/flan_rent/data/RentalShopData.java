package com.example.flan_rent.data;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Plain record that Gson writes to and reads from JSON as-is. The public fields are the stored
 * shape, so renaming one drops its value from existing saves. UUIDs are kept as strings and parsed
 * on demand.
 */
public class RentalShopData {
    // Core shop data
    public String name;
    public String dimension;  // e.g., "minecraft:overworld", "minecraft:the_nether"
    public int posX;
    public int posY;
    public int posZ;
    public String renterUUID;  // Stored as string for JSON serialization
    public String renterName;
    public long createdDate;  // Epoch milliseconds
    public long purchasePrice;  // One-time purchase cost
    public long rentCost;  // Recurring rental cost

    // Rent collection tracking
    public long lastRentCollectionDate;  // Epoch milliseconds of last successful rent payment

    // Bank account integration (Lightmans Currency)
    public String targetBankAccountUUID;  // Bank account to deposit rent payments to
    public long lightmansCurrencyTeamID;  // Team ID that owns this shop (-1 if not set)
    public long renterLightmansCurrencyTeamID = -1L;  // Team ID the renter pays rent from (-1: the renter's own account)
    
    // Lightmans Currency coin type (null if not set)
    public String lightmansCoinType;

    // Transaction history for this shop
    public List<RentTransaction> transactions;

    // Missed rent tracking
    public int missedRents;           // Number of missed rent payments
    
    // Admin claim system - track if shop is admin-claimed (unowned)
    public boolean isAdminClaimed;    // true if shop was claimed by admin and has no renter/creator
    
    // Shop creator tracking - the player who actually built/purchased the shop
    public String shopCreatorUUID;    // UUID of the player who created the shop
    
    // Dollar to cents migration tracking for Impactor currency
    public boolean impactorCentsMigrated;  // Flag to ensure migration runs only once

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every shop.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Default constructor for GSON
    public RentalShopData() {
        // Gson calls this constructor before filling fields, so any field missing from an older
        // JSON entry keeps the value set here.
        this.dimension = "minecraft:overworld";  // Default dimension for backwards compatibility
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        // Entries saved before this flag existed load as admin-claimed.
        this.isAdminClaimed = true;  // Default to admin-claimed for backwards compatibility
        this.shopCreatorUUID = null;  // No creator by default for imported shops
        this.lightmansCoinType = null;  // Default to null (no coin type set)
        // -1 is the "not set" sentinel for the team ID.
        this.lightmansCurrencyTeamID = -1L;  // Default to -1 (not set)
        this.impactorCentsMigrated = false;  // Default to false (migration not done)
    }

    // Constructor for creating new shops with default dimension (no pricing specified)
    public RentalShopData(String name, BlockPos position, long createdDate) {
        this.name = name;
        // No constructor takes a dimension. Callers must assign the field afterwards for shops
        // outside the overworld.
        this.dimension = "minecraft:overworld";  // Default dimension
        this.posX = position.getX();
        this.posY = position.getY();
        this.posZ = position.getZ();
        this.createdDate = createdDate;
        this.renterUUID = null;
        this.renterName = null;
        this.purchasePrice = 0;
        this.rentCost = 0;
        // 0 is the "never collected" sentinel. isRentDue and both date formatters branch on it.
        this.lastRentCollectionDate = 0;  // Never collected
        this.targetBankAccountUUID = null;
        this.lightmansCurrencyTeamID = -1;
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        // New shops also start admin-claimed until a purchase changes it.
        this.isAdminClaimed = true;  // Default to admin-claimed
        this.shopCreatorUUID = null;  // No creator until purchase
        this.impactorCentsMigrated = false;  // Default to false
    }

    // Constructor for creating new shops with default dimension (with pricing)
    public RentalShopData(String name, BlockPos position, long createdDate, long purchasePrice, long rentCost) {
        this.name = name;
        this.dimension = "minecraft:overworld";  // Default dimension
        this.posX = position.getX();
        this.posY = position.getY();
        this.posZ = position.getZ();
        this.createdDate = createdDate;
        this.renterUUID = null;
        this.renterName = null;
        this.purchasePrice = purchasePrice;
        this.rentCost = rentCost;
        this.lastRentCollectionDate = 0;  // Never collected
        this.targetBankAccountUUID = null;
        this.lightmansCurrencyTeamID = -1;
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true;  // Default to admin-claimed
        this.shopCreatorUUID = null;  // No creator until purchase
        this.lightmansCoinType = null;  // No coin type set
        this.impactorCentsMigrated = false;  // Default to false
    }

    // Constructor for creating new shops with default dimension (with bank account)
    public RentalShopData(String name, BlockPos position, long createdDate, long purchasePrice, long rentCost, String targetBankAccountUUID) {
        this.name = name;
        this.dimension = "minecraft:overworld";  // Default dimension
        this.posX = position.getX();
        this.posY = position.getY();
        this.posZ = position.getZ();
        this.createdDate = createdDate;
        this.renterUUID = null;
        this.renterName = null;
        this.purchasePrice = purchasePrice;
        this.rentCost = rentCost;
        this.lastRentCollectionDate = 0;
        this.targetBankAccountUUID = targetBankAccountUUID;
        this.lightmansCurrencyTeamID = -1;
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true;  // Default to admin-claimed
        this.shopCreatorUUID = null;  // No creator until purchase
        this.lightmansCoinType = null;  // No coin type set
        this.impactorCentsMigrated = false;  // Default to false
    }

    // Constructor for creating new shops with currency type
    public RentalShopData(String name, BlockPos position, long createdDate, long purchasePrice, long rentCost, String targetBankAccountUUID, String lightmansCoinType) {
        this.name = name;
        this.dimension = "minecraft:overworld";  // Default dimension
        this.posX = position.getX();
        this.posY = position.getY();
        this.posZ = position.getZ();
        this.createdDate = createdDate;
        this.renterUUID = null;
        this.renterName = null;
        this.purchasePrice = purchasePrice;
        this.rentCost = rentCost;
        this.lastRentCollectionDate = 0;
        this.targetBankAccountUUID = targetBankAccountUUID;
        this.lightmansCurrencyTeamID = -1;
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true;  // Default to admin-claimed
        this.shopCreatorUUID = null;  // No creator until purchase
        this.lightmansCoinType = lightmansCoinType;
        this.impactorCentsMigrated = false;  // Default to false
    }

    // Helper method to get position as BlockPos
    public BlockPos getPosition() {
        return new BlockPos(posX, posY, posZ);
    }

    // Helper method to get renter UUID
    public UUID getRenterUUID() {
        // A missing or malformed string both yield null, so callers cannot tell the two apart.
        if (renterUUID == null) return null;
        try {
            return UUID.fromString(renterUUID);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Helper method to set renter
    public void setRenter(UUID uuid, String name) {
        // A null UUID leaves the shop vacant, and isRentDue then never reports rent due.
        this.renterUUID = uuid != null ? uuid.toString() : null;
        this.renterName = name;
    }

    // Clear renter (for eviction)
    public void clearRenter() {
        // The missed-rent count is cleared too, so the next renter starts with no debt.
        this.renterUUID = null;
        this.renterName = null;
        // Reset missed rents when clearing the renter
        this.missedRents = 0;
        this.renterLightmansCurrencyTeamID = -1L;
    }

    // Helper method to get formatted creation date
    public String getFormattedCreatedDate() {
        // This uses the host's default time zone, so the same timestamp prints differently on
        // servers in different zones.
        LocalDateTime dateTime = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(createdDate),
            ZoneId.systemDefault()
        );
        return dateTime.format(dateFormatter);
    }

    // Check if rent is due (one day has passed since last collection)
    public boolean isRentDue() {
        // No rent if rentCost is 0
        if (rentCost <= 0) {
            // A zero or negative rent never becomes due.
            return false;
        }

        // No rent after eviction (vacant shop)
        if (renterUUID == null) {
            // Only the raw string is checked here. A malformed but non-null UUID still counts as
            // rented.
            return false;
        }

        // If never collected, rent is due one day after the shop was created
        if (lastRentCollectionDate == 0) {
            // Check if a day has passed since the claim
            long currentTime = System.currentTimeMillis();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms.
            long ONE_DAY_MS = 24 * 60 * 60 * 1000L;  // 24 hours in milliseconds
            // A createdDate in the future gives a negative gap, so rent is not due.
            long timeSinceClaim = currentTime - createdDate;
            return timeSinceClaim >= ONE_DAY_MS;
        }

        // Check if one day (24 hours) has passed since last collection
        long currentTime = System.currentTimeMillis();
        // The cycle runs from the actual collection time, not a fixed schedule. Paying 5 hours
        // late pushes every later due time back 5 hours.
        long timeSinceLastCollection = currentTime - lastRentCollectionDate;
        long ONE_DAY_MS = 24 * 60 * 60 * 1000L;  // 24 hours in milliseconds

        return timeSinceLastCollection >= ONE_DAY_MS;
    }

    // Mark rent as collected
    public void markRentCollected() {
        // This stamps the current time rather than the due time, which is what makes the cycle
        // drift as described in isRentDue.
        this.lastRentCollectionDate = System.currentTimeMillis();
    }

    // Get target bank account as UUID
    public UUID getTargetBankAccountUUID() {
        // An empty string is treated the same as an unset account.
        if (targetBankAccountUUID == null || targetBankAccountUUID.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(targetBankAccountUUID);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Set target bank account
    public void setTargetBankAccount(UUID uuid) {
        this.targetBankAccountUUID = uuid != null ? uuid.toString() : null;
    }

    // Record a transaction for this shop (defaults to "spurs")
    public void recordTransaction(UUID playerUUID, String playerName, long amount, String type) {
        // Without an explicit currency, transactions are recorded as "spurs".
        recordTransaction(playerUUID, playerName, amount, type, "spurs");
    }
    
    // Record a transaction for this shop with currency type
    public void recordTransaction(UUID playerUUID, String playerName, long amount, String type, String currency) {
        // The list can be null if the stored JSON holds an explicit null, so it is recreated
        // before adding.
        if (transactions == null) {
            transactions = new ArrayList<>();
        }
        // The shop name is copied at recording time. Renaming the shop later does not update past
        // transactions.
        transactions.add(new RentTransaction(playerUUID, playerName, amount, this.name, type, currency));
    }

    // Get transactions for a specific player
    public List<RentTransaction> getPlayerTransactions(UUID playerUUID) {
        // Returns a fresh list, never a live view. A null playerUUID throws once any transaction
        // exists.
        if (transactions == null) {
            return new ArrayList<>();
        }
        return transactions.stream()
            .filter(t -> playerUUID.equals(t.getPlayerUUID()))
            .collect(java.util.stream.Collectors.toList());
    }

    // ========================================
    // Missed rent methods
    // ========================================
    
    /**
     * Increment the missed rent counter when a rent payment fails.
     */
    public void incrementMissedRents() {
        // No upper bound here. The counter only drops through resetMissedRents or clearRenter.
        this.missedRents++;
    }
    
    /**
     * Reset the missed rent counter when rent is successfully paid.
     */
    public void resetMissedRents() {
        this.missedRents = 0;
    }
    
    /**
     * Check if the shop should be evicted based on missed rents.
     * Standard: 2 missed rents triggers eviction.
     */
    public boolean shouldBeEvicted() {
        // The second consecutive failed payment, with no successful one in between, reaches the
        // threshold.
        final int MISSED_RENT_THRESHOLD = 2;
        return this.missedRents >= MISSED_RENT_THRESHOLD;
    }
    
    /**
     * Get the shop creator UUID
     */
    public UUID getShopCreatorUUID() {
        if (shopCreatorUUID == null) {
            return null;
        }
        try {
            return UUID.fromString(shopCreatorUUID);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
    
    /**
     * Set the shop creator
     */
    public void setShopCreator(UUID uuid) {
        this.shopCreatorUUID = uuid != null ? uuid.toString() : null;
    }
    
    /**
     * Set whether this shop is admin-claimed
     */
    public void setAdminClaimed(boolean adminClaimed) {
        this.isAdminClaimed = adminClaimed;
    }
    
    /**
     * Get formatted next rent due date based on current billing cycle
     */
    public String getFormattedNextRentDueDate() {
        // This mirrors isRentDue. For example, createdDate 1,000 with no collection gives a due
        // time of 86,401,000 ms.
        if (lastRentCollectionDate == 0) {
            // Never collected - default to one day from claim creation
            long nextDueTime = createdDate + (24 * 60 * 60 * 1000L);  // 24 hours in milliseconds
            LocalDateTime dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(nextDueTime),
                ZoneId.systemDefault()
            );
            return dateTime.format(dateFormatter);
        } else {
            // Last collected - calculate next based on one day from last collection
            long nextDueTime = lastRentCollectionDate + (24 * 60 * 60 * 1000L);  // 24 hours in milliseconds
            LocalDateTime dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(nextDueTime),
                ZoneId.systemDefault()
            );
            return dateTime.format(dateFormatter);
        }
    }
    
    /**
     * Get formatted last rent payment date
     */
    public String getFormattedLastRentPaymentDate() {
        // 0 means no rent has ever been collected.
        if (lastRentCollectionDate == 0) {
            return "Never";
        }
        LocalDateTime dateTime = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(lastRentCollectionDate),
            ZoneId.systemDefault()
        );
        return dateTime.format(dateFormatter);
    }
    
    /**
     * Check if shop is behind on rent payments (has missed rents)
     */
    public boolean isBehindOnPayments() {
        // Any count above zero, including one below the eviction threshold, counts as behind.
        return missedRents > 0;
    }
    
    /**
     * Get the number of missed rent payments
     */
    public int getMissedRentCount() {
        return missedRents;
    }
}
