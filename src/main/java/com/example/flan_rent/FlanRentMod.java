/*
 * Loads config and player default banks, detects the currency mod, and registers this object and
 * the event listeners when the mod is constructed. On server start it loads saved shops, rescales
 * their stored prices to the active currency's units, and starts a tick counter that builds
 * BlueMap markers for every shop at tick 300, with one retry at tick 600. The static flags are
 * shared by the start, tick and marker methods, and are reset on each ServerStartedEvent. Shop
 * data is saved when the server stops.
 */
package com.example.flan_rent;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.commands.PlayerCommands;
import com.example.flan_rent.util.BlueMapMarkerManager;
import com.example.flan_rent.util.RentalMarkerService;
import com.mojang.brigadier.CommandDispatcher;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The id given here is the same string as MODID, which also names the logger.
 */
@Mod("flan_rent")
public class FlanRentMod {
    public static final String MODID = "flan_rent";
    private static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    // Track server initialization state
    private static boolean serverStarted = false;
    /**
     * Counts ServerTickEvent.Post events since the last ServerStartedEvent. The scheduling checks
     * compare it with ==, so each threshold fires on exactly one tick.
     */
    private static int ticksSinceServerStart = 0;
    private static final int BLUEMAP_INIT_DELAY_TICKS = 300; // ~15 seconds at 20 TPS
    /**
     * Also counted from server start, so the retry comes 300 ticks after the first attempt. After
     * tick 600 no further attempt is made.
     */
    private static final int BLUEMAP_RETRY_DELAY_TICKS = 600; // ~30 seconds if first attempt fails
    private static boolean bluemapInitAttempted = false;
    /**
     * Also set to true when BlueMap is disabled in config, which ends the tick handling without
     * building any markers.
     */
    private static boolean bluemapInitSuccessful = false;

    /**
     * Config must be loaded before detectCurrencyMod, because detection reads the currency
     * preference from it when several currency mods are installed. The detected mod is cached, so
     * later lookups reuse this result.
     */
    public FlanRentMod(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Flan Rent Mod initialized");

        // Load configuration
        com.example.flan_rent.data.Config.loadConfig();

        // Load player default banks
        com.example.flan_rent.data.PlayerDefaultBankManager.loadDefaultBanks();

        // Detect currency mod for compatibility
        CurrencyModCompat.detectCurrencyMod();
        
        // Register event handlers
        NeoForge.EVENT_BUS.register(this);
        new com.example.flan_rent.events.ClaimDeletionListener();
        new com.example.flan_rent.events.RentCollectionListener();
        new com.example.flan_rent.events.CoOwnerRemovalListener();
        new com.example.flan_rent.events.PlayerLoginListener();
        new com.example.flan_rent.events.ClaimDisplayModifier();

        // Register BlueMap startup handler
        new com.example.flan_rent.events.BlueMapStartupListener();
    }

    /**
     * Runs through the NeoForge.EVENT_BUS registration made in the constructor, and adds both the
     * admin and the player command trees to the same dispatcher.
     */
    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        AdminCommands.register(dispatcher);
        PlayerCommands.register(dispatcher);
        LOGGER.info("Flan Rent commands registered");

    }
    
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Load Flan Rent persisted data first.
        AdminCommands.loadData(event.getServer().overworld());
        LOGGER.info("Flan Rent data loaded from disk");

        // Must run after loadData, because it rewrites the prices of the shops that loadData puts
        // into AdminCommands.rentalShops.
        normalizeShopPriceStorageOnStartup(event.getServer());

        // Initialize rental marker tracking
        RentalMarkerService.initialize(event.getServer().overworld());

        // Mark that server has started - we'll initialize BlueMap markers in onServerTick
        // after a delay to ensure BlueMap is fully loaded
        serverStarted = true;
        // Resetting the counter and both flags means a later ServerStartedEvent schedules the
        // marker build again from tick zero.
        ticksSinceServerStart = 0;
        bluemapInitAttempted = false;
        bluemapInitSuccessful = false;
        LOGGER.info("Flan Rent: Server started - BlueMap markers will be loaded in ~15 seconds (increased delay to ensure BlueMap is ready)");
    }

    @SubscribeEvent
    public void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // This is false both before the server has started and after markers were built
        // successfully, so ticks cost nothing then.
        if (!serverStarted) {
            return;
        }

        ticksSinceServerStart++;

        // Attempt BlueMap initialization after delay
        if (ticksSinceServerStart == BLUEMAP_INIT_DELAY_TICKS && !bluemapInitAttempted) {
            // Set before the call, so the retry condition at tick 600 holds whatever the first
            // attempt did.
            bluemapInitAttempted = true;
            initializeBlueMapMarkers(event, "initial");
        }

        // Retry once if first attempt failed
        if (ticksSinceServerStart == BLUEMAP_RETRY_DELAY_TICKS && !bluemapInitSuccessful && bluemapInitAttempted) {
            LOGGER.warn("Flan Rent: First BlueMap marker initialization attempt may have failed - retrying...");
            initializeBlueMapMarkers(event, "retry");
        }

        // Stop checking after successful initialization
        if (bluemapInitSuccessful) {
            // Clearing this stops counting; only a new ServerStartedEvent turns it back on.
            serverStarted = false; // Stop ticking once initialized
        }
    }

    /**
     * Three outcomes are possible. It returns early with success still false when BlueMap is not
     * available, it sets success from the shop results, or it sets false on any exception. In the
     * first and last cases the retry at tick 600 runs.
     */
    private void initializeBlueMapMarkers(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event, String attemptType) {
        if (!com.example.flan_rent.data.Config.isBlueMapEnabled()) {
            LOGGER.debug("Flan Rent: BlueMap integration disabled in config");
            bluemapInitSuccessful = true; // Consider this successful (nothing to do)
            return;
        }

        LOGGER.info("Flan Rent: Starting {} BlueMap marker initialization (tick: {})", attemptType, ticksSinceServerStart);

        try {
            // Initialize BlueMap API
            BlueMapMarkerManager.initialize();

            if (!BlueMapMarkerManager.isBlueMapAvailable()) {
                LOGGER.warn("Flan Rent: BlueMap not detected as available - will retry on next attempt");
                return;
            }

            LOGGER.info("Flan Rent: BlueMap is available - proceeding with marker creation");

            // Clean up any old/stale markers first
            LOGGER.debug("Flan Rent: Removing old BlueMap markers...");
            // Old markers are removed and the counters reset before rebuilding, so a retry starts
            // from an empty marker set.
            BlueMapMarkerManager.removeAllRentalMarkers();
            BlueMapMarkerManager.resetMarkerCounters();

            // Create markers for all registered rental shops
            int shopCount = AdminCommands.rentalShops.size();
            LOGGER.info("Flan Rent: Creating {} BlueMap markers for rental shops...", shopCount);

            // Success means at least one marker was created or there were no shops. For example, 5
            // shops with 0 created gives false and triggers the retry, while 0 shops gives true.
            int createdCount = 0;
            int failedCount = 0;

            for (com.example.flan_rent.data.RentalShopData shop : AdminCommands.rentalShops.values()) {
                try {
                    ServerLevel shopLevel = resolveShopLevel(event, shop);
                    // An unknown or unloaded dimension counts as a failure without throwing, and
                    // the loop moves on to the next shop.
                    if (shopLevel == null) {
                        failedCount++;
                        continue;
                    }

                    BlueMapMarkerManager.forceUpdateMarker(shopLevel, shop);
                    createdCount++;
                } catch (Exception shopError) {
                    failedCount++;
                    LOGGER.warn("Flan Rent: Failed to create marker for shop '{}': {}", shop.name, shopError.getMessage());
                }
            }

            LOGGER.info("Flan Rent: BlueMap marker initialization complete - created: {}, failed: {}, total: {}",
                createdCount, failedCount, shopCount);

            // Log marker summary for debugging
            BlueMapMarkerManager.logMarkerSummary();

            // Mark as successful if we created at least one marker OR if there were no shops to create
            bluemapInitSuccessful = (createdCount > 0) || (shopCount == 0);

            if (bluemapInitSuccessful) {
                LOGGER.info("Flan Rent: BlueMap markers initialized successfully");
            } else {
                LOGGER.warn("Flan Rent: Failed to create any markers - will retry on next attempt");
            }

        } catch (Exception e) {
            LOGGER.error("Flan Rent: Error during {} BlueMap initialization: {}", attemptType, e.getMessage());
            e.printStackTrace();
            bluemapInitSuccessful = false;
        }
    }
    
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Save Flan Rent persisted data on shutdown.
        AdminCommands.saveData(event.getServer().overworld());
        LOGGER.info("Flan Rent data saved to disk");
    }

    /**
     * A null or blank dimension falls back to the overworld; "minecraft:the_nether", for example,
     * becomes a DIMENSION key. It returns null when the id cannot be parsed or the server has no
     * level for it, and logs a warning in both cases.
     */
    private ServerLevel resolveShopLevel(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event, com.example.flan_rent.data.RentalShopData shop) {
        String dimensionId = shop.dimension == null || shop.dimension.isBlank()
                ? "minecraft:overworld"
                : shop.dimension;
        ResourceLocation dimensionLocation = ResourceLocation.tryParse(dimensionId);
        if (dimensionLocation == null) {
            LOGGER.warn("Flan Rent: Shop '{}' has invalid dimension id '{}'", shop.name, dimensionId);
            return null;
        }

        ResourceKey<Level> levelKey = ResourceKey.create(Registries.DIMENSION, dimensionLocation);
        ServerLevel level = event.getServer().getLevel(levelKey);
        if (level == null) {
            LOGGER.warn("Flan Rent: Shop '{}' dimension '{}' is not loaded for BlueMap marker rebuild", shop.name, dimensionId);
        }
        return level;
    }

    /**
     * Normalises all shop price fields to match the current storage format on startup.
     * Shops under Impactor store values in minor units (cents); all other modes store
     * whole currency units. This handles migration across Impactor activation/deactivation.
     */
    private void normalizeShopPriceStorageOnStartup(net.minecraft.server.MinecraftServer server) {
        // Returns the result cached during construction, and detects it now if nothing is cached.
        CurrencyModCompat.CurrencyMod activeCurrency = CurrencyModCompat.getLoadedCurrencyMod();
        // Don't migrate if no currency mod is present
        if (activeCurrency == CurrencyModCompat.CurrencyMod.NONE) {
            return;
        }
        boolean targetImpactorCents = activeCurrency == CurrencyModCompat.CurrencyMod.IMPACTOR;

        int upscaledToCents = 0;
        int downscaledToWhole = 0;
        int skippedAlreadyCorrect = 0;
        int errorCount = 0;
        boolean anyChanges = false;

        for (com.example.flan_rent.data.RentalShopData shop : AdminCommands.rentalShops.values()) {
            // impactorCentsMigrated records which unit each shop's prices are in, so a shop
            // already in the target unit is skipped. Running this again therefore never scales the
            // same prices twice.
            if (shop.impactorCentsMigrated == targetImpactorCents) {
                skippedAlreadyCorrect++;
                continue;
            }

            try {
                if (targetImpactorCents) {
                    // Whole units -> minor units (cents): multiply by 100
                    long newPurchase = Math.multiplyExact(shop.purchasePrice, 100L);
                    long newRent = Math.multiplyExact(shop.rentCost, 100L);
                    shop.purchasePrice = newPurchase;
                    shop.rentCost = newRent;
                    shop.impactorCentsMigrated = true;
                    upscaledToCents++;
                } else {
                    // Minor units (cents) -> whole units: divide by 100
                    shop.purchasePrice = centsToWholeUnits(shop.purchasePrice);
                    shop.rentCost = centsToWholeUnits(shop.rentCost);
                    shop.impactorCentsMigrated = false;
                    downscaledToWhole++;
                }
                anyChanges = true;
            } catch (ArithmeticException e) {
                // The shop's flag is left as it was, so the next startup tries to convert it
                // again.
                LOGGER.error("Flan Rent: Overflow normalizing shop '{}' prices — skipping: {}", shop.name, e.getMessage());
                errorCount++;
            }
        }

        // The data is written only when at least one shop was converted.
        if (anyChanges) {
            AdminCommands.saveData(server.overworld());
        }

        if (upscaledToCents > 0) {
            LOGGER.info("Flan Rent: Normalized {} shop(s) to Impactor cents storage", upscaledToCents);
        }
        if (downscaledToWhole > 0) {
            LOGGER.info("Flan Rent: Normalized {} shop(s) to whole-number storage (Impactor inactive)", downscaledToWhole);
        }
        if (skippedAlreadyCorrect > 0) {
            LOGGER.info("Flan Rent: {} shop(s) already in correct storage format", skippedAlreadyCorrect);
        }
        if (errorCount > 0) {
            LOGGER.warn("Flan Rent: {} shop(s) could not be normalized due to overflow errors", errorCount);
        }
    }

    /** Converts a stored minor-unit (cent) value to whole currency units, rounding half-up. */
    private long centsToWholeUnits(long cents) {
        // valueOf(cents, 2) reads the long as a value with two decimal places, so 1249 becomes
        // 12.49 and rounds to 12. HALF_UP rounds halves away from zero, so 1250 gives 13 and -150
        // gives -2.
        return BigDecimal.valueOf(cents, 2)
            .setScale(0, RoundingMode.HALF_UP)
            .longValue();
    }
}
