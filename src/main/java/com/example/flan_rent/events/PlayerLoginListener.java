package com.example.flan_rent.events;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.PendingPaymentData;
import com.example.flan_rent.data.RentalShopData;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for player login events and processes pending payments.
 * When a player logs on, their banked rental payments are automatically transferred to their shop's target account.
 */
public class PlayerLoginListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");

    public PlayerLoginListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only process for ServerPlayer instances
        if (!(event.getEntity() instanceof ServerPlayer)) return;

        ServerPlayer player = (ServerPlayer) event.getEntity();
        UUID playerUUID = player.getUUID();
        
        // Get the server instance - ensure it's not null
        MinecraftServer server = player.getServer();
        if (server == null) {
            LOGGER.warn("Server is null when processing login for player " + playerUUID);
            return;
        }

        // Check if player has pending payments
        List<PendingPaymentData.PendingPaymentEntry> pendingPayments = AdminCommands.getPendingPayments(playerUUID);
        // A null or empty list ends the handler before anything is logged or cleared.
        if (pendingPayments == null || pendingPayments.isEmpty()) return;

        LOGGER.info("Processing " + pendingPayments.size() + " pending payments for player " + player.getName().getString() + " (" + playerUUID + ")");

        long totalProcessed = 0;
        int successfulPayments = 0;

        // Clear the queue first, so payments that fail again are re-queued below and kept
        AdminCommands.clearPendingPayments(playerUUID);

        // Process each pending payment with error handling
        for (PendingPaymentData.PendingPaymentEntry payment : pendingPayments) {
            // Only payments for which processPendingPayment returns true count toward the total
            // and the success count.
            if (processPendingPayment(server, playerUUID, payment, player.getName().getString())) {
                totalProcessed += payment.amount;
                successfulPayments++;
            }
        }

        if (successfulPayments > 0) {
            LOGGER.info("Successfully processed " + successfulPayments + " pending payments for " + player.getName().getString() + ", total amount: " + totalProcessed);
        }
    }

    /**
     * Process a single pending payment, transferring it to the shop's target account.
     * Validates the shop, renter and target before attempting transfer.
     */
    private boolean processPendingPayment(MinecraftServer server, UUID renterUUID, PendingPaymentData.PendingPaymentEntry payment, String playerName) {
        // Find the shop
        RentalShopData shop = AdminCommands.rentalShops.get(payment.plotName);
        // A payment for a missing shop is dropped, not re-queued.
        if (shop == null) {
            LOGGER.warn("Could not find shop '" + payment.plotName + "' for processing pending payment for " + renterUUID + ". Shop may have been deleted. Payment discarded.");
            return false;
        }

        // Validate that the payer is still the assigned renter
        UUID currentRenterUUID = shop.getRenterUUID();
        if (currentRenterUUID == null) {
            LOGGER.warn("Shop '" + payment.plotName + "' no longer has a renter. Payment discarded.");
            return false;
        }

        // Only the renter who queued the payment may settle it. After a renter change the entry is
        // dropped and no balance is touched.
        if (!renterUUID.equals(currentRenterUUID)) {
            LOGGER.warn("Renter mismatch for shop '" + payment.plotName + "': expected " + renterUUID + ", but shop is now assigned to " + currentRenterUUID + ". Payment discarded (new renter responsible).");
            return false;
        }

        // Get target account
        UUID targetAccountUUID = shop.getTargetBankAccountUUID();
        // A missing target re-queues the payment before any balance is touched, so no refund is
        // needed on this path.
        if (targetAccountUUID == null) {
            LOGGER.warn("Shop '" + payment.plotName + "' has no target account configured. Payment will be retried later.");
            // Re-add the payment so it can be retried when target account is configured
            AdminCommands.addPendingPayment(renterUUID, payment.plotName, payment.amount);
            return false;
        }

        long rentAmount = payment.amount;
        boolean deductionSuccessful = false;

        try {
            // Try to deduct from appropriate account (team or player)
            boolean renterUsesTeamBank = shop.renterLightmansCurrencyTeamID >= 0;

            if (renterUsesTeamBank) {
                deductionSuccessful = AdminCommands.deductFromTeamBank(server, shop.renterLightmansCurrencyTeamID, rentAmount, shop.lightmansCoinType);
            } else {
                deductionSuccessful = AdminCommands.deductFromPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType);
            }

            if (deductionSuccessful) {
                // Payment successfully deducted - now deposit to target account
                boolean depositSuccessful = false;
                
                // With the landlord's team ID set, the deposit goes to that team's account.
                // targetAccountUUID is only used for player-account deposits.
                if (shop.lightmansCurrencyTeamID >= 0) {
                    depositSuccessful = AdminCommands.addToTeamBank(server, shop.lightmansCurrencyTeamID, rentAmount, shop.lightmansCoinType);
                } else {
                    depositSuccessful = AdminCommands.addToPlayerBank(server, targetAccountUUID, rentAmount, shop.lightmansCoinType);
                }

                // Deduction comes first and deposit second. If the deposit fails, the same amount
                // is added back to the source account.
                if (depositSuccessful) {
                    // Record transaction and mark as collected
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    shop.recordTransaction(renterUUID, playerName, rentAmount, "CHARGE", currency);
                    shop.markRentCollected();
                    shop.resetMissedRents();
                    // Persists after each successful payment, not once per login.
                    AdminCommands.saveData(server.overworld());
                    
                    LOGGER.info("Processed pending payment from " + playerName + ": " + rentAmount + " for shop '" + payment.plotName + "'");
                    return true; // Payment processed successfully
                } else {
                    // Deposit failed - refund the renter
                    LOGGER.warn("Failed to add pending payment to target account for shop '" + payment.plotName + "', refunding renter...");
                    boolean refunded;
                    if (renterUsesTeamBank) {
                        refunded = AdminCommands.addToTeamBank(server, shop.renterLightmansCurrencyTeamID, rentAmount, shop.lightmansCoinType);
                    } else {
                        refunded = AdminCommands.addToPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType);
                    }
                    if (!refunded) {
                        LOGGER.error("Refund of " + rentAmount + " to " + playerName + " for shop '" + payment.plotName + "' failed");
                    }
                    return false;
                }
            } else {
                // Deduction failed - insufficient funds or other issue
                LOGGER.warn("Could not deduct pending payment from " + playerName + " for shop '" + payment.plotName + "': insufficient funds");
                // On a failed deduction the same amount is re-queued unchanged, and missed rents
                // are not incremented here.
                AdminCommands.addPendingPayment(renterUUID, payment.plotName, rentAmount); // Re-queue for later retry
                return false;
            }

        } catch (Exception e) {
            // An exception before the deduction re-queues the full amount; after it, the money is already taken.
            LOGGER.error("Error processing pending payment for " + playerName + " from shop '" + payment.plotName + "': " + e.getMessage());
            e.printStackTrace();
            // Re-queue payment due to processing error
            if (!deductionSuccessful) AdminCommands.addPendingPayment(renterUUID, payment.plotName, rentAmount);
            return false;
        }
    }

    /**
     * Determine currency type based on the loaded currency mod and lightmansCoinType field.
     * lightmansCoinType will be null for Create Numismatics shops.
     */
    private String getCurrencyType(String lightmansCoinType) {
        // The loaded mod takes precedence. The coin type only matters when neither COBBLEDOLLARS
        // nor IMPACTOR is loaded. These labels are uppercase, while RentCollectionListener records
        // lowercase ones for the same currencies.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            return "COBBLEDOLLARS";
        }
        if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            return "DOLLARS";
        }
        
        if (lightmansCoinType == null) {
            return "SPURS"; // Create Numismatics
        }
        // Determine from coin type
        if (lightmansCoinType.contains("coin")) {
            // Any non-null coin type yields COINS, whether or not it contains "coin".
            return "COINS";
        }
        return "COINS"; // Default
    }
}
