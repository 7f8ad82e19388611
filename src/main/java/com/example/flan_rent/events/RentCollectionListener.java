package com.example.flan_rent.events;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.PendingPaymentData;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.ClaimHelper;

import io.github.flemmli97.flan.claim.Claim;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server event listener that periodically checks and collects overdue rent.
 * Runs every minute to check if any shops need rent collection.
 * When rent can't be paid, it's added to the renter's pending payments.
 */
public class RentCollectionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    /**
     * Per-instance and starting at 0, so the first tick after construction passes the interval
     * check immediately.
     */
    private long lastCollectionCheckTime = 0;
    /**
     * Measured in wall-clock milliseconds, so the interval does not depend on tick rate. If the
     * clock moves backwards, the difference goes negative and checks pause until it catches up.
     */
    private static final long CHECK_INTERVAL_MS = 60000; // Check every minute (60 seconds)

    public RentCollectionListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    /**
     * Collect overdue rent from all shops when the server starts.
     * This ensures collection happens immediately on server reload instead of waiting for the first scheduled check.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        LOGGER.info("[Flan Rent] Server started - processing overdue rent collections");
        
        MinecraftServer server = event.getServer();
        int collected = 0;

        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Only process shops that are rented and have rent due
            if (shop.rentCost > 0 && shop.renterUUID != null && shop.isRentDue()) {
                // Counts only successful collections. A failed charge is queued as a pending
                // payment inside collectRent.
                if (collectRent(server, shop)) {
                    collected++;
                }
            }
        }

        if (collected > 0) {
            LOGGER.info("[Flan Rent] Processed " + collected + " overdue rent collections on server start");
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        long currentTime = System.currentTimeMillis();
        
        // Only check every minute instead of every tick
        if (currentTime - lastCollectionCheckTime < CHECK_INTERVAL_MS) {
            return;
        }
        
        lastCollectionCheckTime = currentTime;
        MinecraftServer server = event.getServer();

        // Check each shop for due rent
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Only process shops that are rented and have rent due
            if (shop.rentCost > 0 && shop.renterUUID != null && shop.isRentDue()) {
                // The result is ignored on ticks. Failures are handled inside collectRent.
                collectRent(server, shop);
            }
        }

        // Also retry all queued pending payments
        processPendingPayments(server);
    }

    /**
     * Process all pending payments where targets have now been configured.
     */
    private void processPendingPayments(MinecraftServer server) {
        // Keys whose payments all cleared are collected here and removed after the loop. Inside
        // the loop only existing keys are overwritten.
        List<String> processedPlayers = new ArrayList<>();

        for (Map.Entry<String, List<PendingPaymentData.PendingPaymentEntry>> entry : AdminCommands.pendingPayments.entrySet()) {
            String playerUUIDString = entry.getKey();
            List<PendingPaymentData.PendingPaymentEntry> payments = entry.getValue();

            if (payments == null || payments.isEmpty()) {
                continue;
            }

            // Keys must be UUID strings. A malformed key makes fromString throw, and this method
            // has no catch.
            UUID playerUUID = UUID.fromString(playerUUIDString);
            List<PendingPaymentData.PendingPaymentEntry> stillPending = new ArrayList<>();

            // Entries for a missing shop or a changed renter are not copied to stillPending, so
            // they disappear when the list is replaced.
            for (PendingPaymentData.PendingPaymentEntry payment : payments) {
                RentalShopData shop = AdminCommands.rentalShops.get(payment.plotName);
                if (shop == null) {
                    LOGGER.warn("Shop '" + payment.plotName + "' not found during pending payment processing. Payment discarded.");
                    continue;
                }

                // Verify renter matches
                if (!playerUUID.equals(shop.getRenterUUID())) {
                    LOGGER.info("Renter mismatch for shop '" + payment.plotName + "'. Payment discarded (new renter or evicted).");
                    continue;
                }

                // Check if target account is now configured
                UUID targetAccountUUID = shop.getTargetBankAccountUUID();
                if (targetAccountUUID == null) {
                    // Still no target, keep this payment pending
                    LOGGER.debug("Shop '" + payment.plotName + "' has no target account. Keeping payment pending.");
                    stillPending.add(payment);
                    continue;
                }

                // Try to process this payment
                if (shop.renterLightmansCurrencyTeamID >= 0 ? AdminCommands.deductFromTeamBank(server, shop.renterLightmansCurrencyTeamID, payment.amount, shop.lightmansCoinType) : deductFromPlayerBank(server, playerUUID, payment.amount, shop.lightmansCoinType)) {
                    if (shop.lightmansCurrencyTeamID >= 0 ? AdminCommands.addToTeamBank(server, shop.lightmansCurrencyTeamID, payment.amount, shop.lightmansCoinType) : addToPlayerBank(server, targetAccountUUID, payment.amount, shop.lightmansCoinType)) {
                        shop.markRentCollected();
                        shop.resetMissedRents();

                        String currency = getCurrencyType(shop.lightmansCoinType);
                        shop.recordTransaction(playerUUID, shop.renterName, payment.amount, "CHARGE", currency);
                        LOGGER.info("Auto-processed pending payment for " + shop.renterName + ": " + payment.amount + " for shop '" + payment.plotName + "'");
                    } else {
                        // The refund restores the renter's balance, and the entry stays queued for
                        // the next minute.
                        LOGGER.warn("Failed to deposit pending rent to target for shop '" + payment.plotName + "'. Refunding and keeping pending.");
                        if (!(shop.renterLightmansCurrencyTeamID >= 0 ? AdminCommands.addToTeamBank(server, shop.renterLightmansCurrencyTeamID, payment.amount, shop.lightmansCoinType) : addToPlayerBank(server, playerUUID, payment.amount, shop.lightmansCoinType))) {
                            LOGGER.error("Refund of " + payment.amount + " to " + shop.renterName + " for shop '" + payment.plotName + "' failed");
                        }
                        stillPending.add(payment);
                    }
                } else {
                    // Could not deduct (still insufficient funds or account issue)
                    stillPending.add(payment);
                }
            }

            // Update or remove pending payments for this player
            if (stillPending.isEmpty()) {
                processedPlayers.add(playerUUIDString);
            } else {
                // The shortened list replaces the old one, which drops the discarded entries.
                AdminCommands.pendingPayments.put(playerUUIDString, stillPending);
            }
        }

        // Remove processed players from pending payments map
        for (String playerUUIDString : processedPlayers) {
            AdminCommands.pendingPayments.remove(playerUUIDString);
        }

        // Saves only when some player's entries were all cleared. Lists that were shortened but
        // not emptied are updated in memory without a save here.
        if (!processedPlayers.isEmpty()) {
            AdminCommands.saveData(server.overworld());
        }
    }

    private boolean collectRent(MinecraftServer server, RentalShopData shop) {
        try {
            UUID renterUUID = shop.getRenterUUID();
            if (renterUUID == null) {
                return false;
            }

            // Calculate rent amount: double rent if there is at least one missed payment
            long rentAmount = shop.rentCost;
            String rentDescription = "daily rent";
            if (shop.missedRents >= 1) {
                // Charge double if they have a missed payment
                rentAmount = shop.rentCost * 2;
                rentDescription = "double rent (missed payment + current day)";
                // The double charge covers the missed payment, so it leaves the queue
                List<PendingPaymentData.PendingPaymentEntry> queued = AdminCommands.pendingPayments.get(renterUUID.toString());
                if (queued != null) queued.removeIf(payment -> shop.name.equals(payment.plotName));
            }

            // Try to deduct from appropriate account (team or player)
            boolean renterUsesTeamBank = shop.renterLightmansCurrencyTeamID >= 0;
            boolean deductionSuccessful = false;

            if (renterUsesTeamBank) {
                // Deduct from team bank
                deductionSuccessful = AdminCommands.deductFromTeamBank(server, shop.renterLightmansCurrencyTeamID, rentAmount, shop.lightmansCoinType);
            } else {
                // Deduct from player account
                deductionSuccessful = deductFromPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType);
            }

            if (deductionSuccessful) {
                // Admin-claimed shops become money sinks - the rent is successfully deducted but not transferred anywhere
                if (shop.isAdminClaimed) {
                    shop.markRentCollected();
                    shop.resetMissedRents();
                    
                    // Record transaction
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    shop.recordTransaction(renterUUID, shop.renterName, rentAmount, "CHARGE", currency);
                    
                    AdminCommands.saveData(server.overworld());
                    LOGGER.info("Collected " + rentAmount + " Spurs " + rentDescription + " from " + shop.renterName + " for admin shop '" + shop.name + "' (deleted as money sink)");
                    return true;
                }

                // Get target account
                UUID targetAccountUUID = shop.getTargetBankAccountUUID();
                // With no target, collection still succeeds and the money is not deposited.
                // PlayerLoginListener instead re-queues in this case.
                if (targetAccountUUID == null) {
                    // No target configured, treat as money sink and delete
                    shop.markRentCollected();
                    shop.resetMissedRents();
                    
                    // Record transaction
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    shop.recordTransaction(renterUUID, shop.renterName, rentAmount, "CHARGE", currency);
                    
                    AdminCommands.saveData(server.overworld());
                    LOGGER.info("Collected " + rentAmount + " " + rentDescription + " from " + shop.renterName + " for shop '" + shop.name + "' (no target account - deleted as money sink)");
                    return true;
                }

                // Detect self-payment to the renter's own player account
                boolean selfTransferToSamePlayer = shop.lightmansCurrencyTeamID < 0
                        && renterUUID.equals(targetAccountUUID);

                boolean depositSuccessful = false;
                if (selfTransferToSamePlayer) {
                    // Treat as money sink
                    depositSuccessful = true;
                    LOGGER.warn("Self-transfer detected while collecting rent for shop '" + shop.name + "' (" + renterUUID + "). Treating as money sink.");
                } else if (shop.lightmansCurrencyTeamID >= 0) {
                    // Deposit to team bank
                    depositSuccessful = AdminCommands.addToTeamBank(server, shop.lightmansCurrencyTeamID, rentAmount, shop.lightmansCoinType);
                } else {
                    // Deposit to player account
                    depositSuccessful = addToPlayerBank(server, targetAccountUUID, rentAmount, shop.lightmansCoinType);
                }
                
                if (depositSuccessful) {
                    shop.markRentCollected();
                    shop.resetMissedRents();
                    
                    // Record transaction
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    shop.recordTransaction(renterUUID, shop.renterName, rentAmount, "CHARGE", currency);
                    
                    AdminCommands.saveData(server.overworld());
                    String targetType = shop.lightmansCurrencyTeamID >= 0 ? "team bank" : "player account";
                    LOGGER.info("Collected " + rentAmount + " " + rentDescription + " from " + shop.renterName + " for shop '" + shop.name + "' into " + targetType);
                    return true;
                } else {
                    // Failed to deposit, refund the renter
                    LOGGER.warn("Failed to add rent to target account for shop '" + shop.name + "', refunding renter");
                    // The refund goes back to whichever account the deduction came from.
                    boolean refunded;
                    if (renterUsesTeamBank) {
                        refunded = AdminCommands.addToTeamBank(server, shop.renterLightmansCurrencyTeamID, rentAmount, shop.lightmansCoinType);
                    } else {
                        refunded = addToPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType);
                    }
                    if (!refunded) {
                        LOGGER.error("Refund of " + rentAmount + " to " + shop.renterName + " for shop '" + shop.name + "' failed");
                    }
                    return false;
                }
            } else {
                // Failed to deduct - renter cannot pay
                shop.incrementMissedRents();
                // The missed day waits in the queue, so the next charge falls due a day later
                shop.markRentCollected();
                
                // Add to pending payments queue - renter may complete when online later
                AdminCommands.addPendingPayment(renterUUID, shop.name, rentAmount);
                LOGGER.info("Renter " + shop.renterName + " cannot pay " + rentAmount + " Spurs " + rentDescription + " for shop '" + shop.name + "' (Missed payments: " + shop.missedRents + "). Payment queued.");
                
                // Evict if the renter has missed too many payments
                if (shop.shouldBeEvicted()) {
                    // evictRenter saves on its own, so the save below only covers the non-eviction
                    // path.
                    evictRenter(server, shop);
                    return false;
                }

                AdminCommands.saveData(server.overworld());
                return false;
            }

        } catch (Exception e) {
            LOGGER.error("Error collecting rent for shop '" + shop.name + "': " + e.getMessage());
            e.printStackTrace();
            // Exceptions are logged and swallowed. No pending payment is queued from this branch.
            return false;
        }
    }

    /**
     * Evict the current renter due to missed rent payments.
     */
    private void evictRenter(MinecraftServer server, RentalShopData shop) {
        try {
            UUID renterUUID = shop.getRenterUUID();
            String renterName = shop.renterName;

            // Remove from Flan claim
            ServerLevel serverLevel = server.getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation.tryParse(shop.dimension)));
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            
            if (claim != null && renterUUID != null) {
                claim.setPlayerGroup(renterUUID, null, false);
            }

            // Clear renter data
            shop.clearRenter();
            // Saves after the renter is cleared and before the marker update, so stored data
            // reflects the eviction even if the marker update throws.
            AdminCommands.saveData(serverLevel);

            // Update BlueMap marker to show shop is now available
            BlueMapEventListener.onShopStatusChanged(shop, serverLevel);

            LOGGER.info("[EVICTION] Renter " + renterName + " has been evicted from shop '" + shop.name + "' due to 2 missed rent payments!");

        } catch (Exception e) {
            // Failures are logged without a stack trace and do not propagate, and collectRent
            // returns false either way.
            LOGGER.error("Error evicting renter for shop '" + shop.name + "': " + e.getMessage());
        }
    }

    /**
     * Deduct money from a player's bank account (works for any currency mod).
     */
    
    private static boolean deductFromPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String lightmansCoinType) {
        // Delegates to AdminCommands. Callers here use it only for player accounts, never team
        // accounts.
        return AdminCommands.deductFromPlayerBank(server, playerUUID, amount, lightmansCoinType);
    }

    /**
     * Add money to a player's bank account (works for any currency mod).
     */
    
    private static boolean addToPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String lightmansCoinType) {
        return AdminCommands.addToPlayerBank(server, playerUUID, amount, lightmansCoinType);
    }

    /**
     * Determine currency type based on the loaded currency mod and lightmansCoinType field.
     * lightmansCoinType will be null for Create Numismatics shops.
     */
    private static String getCurrencyType(String lightmansCoinType) {
        // These labels are lowercase, while PlayerLoginListener records uppercase ones for the
        // same currencies.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            return "cobbledollars";
        }
        if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            return "dollars";
        }
        
        // Fallback: use coin type to determine
        if (lightmansCoinType == null) {
            return "spurs"; // Create Numismatics
        }
        return "coins"; // Default to coins for any non-null coin type
    }
    
    private static String getCurrencyUnitLabel() {
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        switch (currencyMod) {
            case LIGHTMANS_CURRENCY:
                return "Coins";
            case CREATE_NUMISMATICS:
                return "Spurs";
            case COBBLEDOLLARS:
                return "CobbleDollars";
            case IMPACTOR:
                return "Dollars";
            default:
                return "Currency";
        }
    }
    
    private static String formatAmountForDisplay(long amount) {
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            // IMPACTOR amounts are stored in hundredths, so 12345 prints as "$123.45". Locale.US
            // keeps the decimal separator a period.
            return String.format(Locale.US, "$%.2f", amount / 100.0);
        }
        return amount + " " + getCurrencyUnitLabel();
    }
}
