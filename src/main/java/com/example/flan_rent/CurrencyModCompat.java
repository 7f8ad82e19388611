package com.example.flan_rent;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles detection and compatibility with supported currency mods.
 * Supports: Lightman's Currency, Create Numismatics, CobbleDollars, and Impactor.
 */
public class CurrencyModCompat {
    /**
     * Logs under the same name as FlanRentMod.MODID.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    
    // Supported currency mod IDs
    public enum CurrencyMod {
        /**
         * Each id must match the one that detectCurrencyMod passes to ModList.isLoaded.
         * isCurrencyModLoaded also looks up these ids directly, "none" included.
         */
        LIGHTMANS_CURRENCY("lightmanscurrency"),
        CREATE_NUMISMATICS("numismatics"),
        COBBLEDOLLARS("cobbledollars"),
        IMPACTOR("impactor"),
        NONE("none");
        
        private final String modId;
        
        CurrencyMod(String modId) {
            this.modId = modId;
        }
        
        public String getModId() {
            return modId;
        }
    }
    
    // Cached detection result
    private static CurrencyMod loadedCurrencyMod = null;
    
    /**
     * Reset cached detection result and force re-detection.
     */
    public static void resetDetection() {
        // The next detectCurrencyMod or getLoadedCurrencyMod call re-reads ModList and the
        // configured preference. Until then the cached choice stays, even if the config changes.
        loadedCurrencyMod = null;
    }
    
    /**
     * Detect which currency mod is loaded on the server.
     * Should be called during mod initialization.
     * Respects the configured currency preference (with fallback for single-mod scenarios).
     */
    public static void detectCurrencyMod() {
        // Only null means "not detected". NONE is a cached result too, so a missing mod is not
        // checked again until resetDetection.
        if (loadedCurrencyMod != null) {
            return; // Already detected
        }
        
        // These literals repeat the enum's mod ids, so a changed id must be changed in both
        // places.
        boolean hasLightmans = ModList.get().isLoaded("lightmanscurrency");
        boolean hasNumismatics = ModList.get().isLoaded("numismatics");
        boolean hasCobbleDollars = ModList.get().isLoaded("cobbledollars");
        boolean hasImpactor = ModList.get().isLoaded("impactor");
        
        // Get user preference for which mod to use
        com.example.flan_rent.data.Config.CurrencyPreference preference = com.example.flan_rent.data.Config.getCurrencyPreference();
        
        // Count how many currency mods are loaded
        int loadedCount = (hasLightmans ? 1 : 0) + (hasNumismatics ? 1 : 0) + (hasCobbleDollars ? 1 : 0) + (hasImpactor ? 1 : 0);
        
        // If multiple currency mods are loaded, use preference
        if (loadedCount > 1) {
            // The preference is only consulted when two or more mods are loaded. With exactly one
            // loaded, that mod is chosen whatever the preference says.
            if (preference == com.example.flan_rent.data.Config.CurrencyPreference.LIGHTMANS_CURRENCY && hasLightmans) {
                loadedCurrencyMod = CurrencyMod.LIGHTMANS_CURRENCY;
                LOGGER.info("Flan Rent: Multiple currency mods detected. Using Lightman's Currency (configured preference)");
                return;
            }
            if (preference == com.example.flan_rent.data.Config.CurrencyPreference.NUMISMATICS && hasNumismatics) {
                loadedCurrencyMod = CurrencyMod.CREATE_NUMISMATICS;
                LOGGER.info("Flan Rent: Multiple currency mods detected. Using Create Numismatics (configured preference)");
                return;
            }
            if (preference == com.example.flan_rent.data.Config.CurrencyPreference.COBBLEDOLLARS && hasCobbleDollars) {
                loadedCurrencyMod = CurrencyMod.COBBLEDOLLARS;
                LOGGER.info("Flan Rent: Multiple currency mods detected. Using CobbleDollars (configured preference)");
                return;
            }
            if (preference == com.example.flan_rent.data.Config.CurrencyPreference.IMPACTOR && hasImpactor) {
                loadedCurrencyMod = CurrencyMod.IMPACTOR;
                LOGGER.info("Flan Rent: Multiple currency mods detected. Using Impactor (configured preference)");
                return;
            }
            // Preference is set but that mod isn't loaded - fall through to auto-selection
            LOGGER.info("Flan Rent: Multiple currency mods detected. Auto-selecting based on priority...");
        }

        // Single currency mod loaded or preference fallback - auto-select by priority
        // Priority order: Lightman's Currency > Create Numismatics > CobbleDollars > Impactor
        if (hasLightmans) {
            // The order of this if-chain is the priority order. Both the single-mod case and the
            // preference fallback use it.
            loadedCurrencyMod = CurrencyMod.LIGHTMANS_CURRENCY;
            LOGGER.info("Flan Rent: Using Lightman's Currency for rent transactions");
        } else if (hasNumismatics) {
            loadedCurrencyMod = CurrencyMod.CREATE_NUMISMATICS;
            LOGGER.info("Flan Rent: Using Create Numismatics for rent transactions");
        } else if (hasCobbleDollars) {
            loadedCurrencyMod = CurrencyMod.COBBLEDOLLARS;
            LOGGER.info("Flan Rent: Using CobbleDollars for rent transactions");
        } else if (hasImpactor) {
            loadedCurrencyMod = CurrencyMod.IMPACTOR;
            LOGGER.info("Flan Rent: Using Impactor for rent transactions");
        } else {
            // NONE is cached so that later getLoadedCurrencyMod calls do not run detection again
            // and repeat this warning block.
            loadedCurrencyMod = CurrencyMod.NONE;
            LOGGER.warn("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            LOGGER.warn("\u26a0\ufe0f  [Flan Rent] WARNING: No compatible currency mod detected!");
            LOGGER.warn("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            LOGGER.warn("  Flan Rent requires at least ONE of the following mods:");
            LOGGER.warn("    - Lightman's Currency (https://github.com/Lightman314/LightmansCurrency)");
            LOGGER.warn("    - Create Numismatics");
            LOGGER.warn("    - CobbleDollars");
            LOGGER.warn("    - Impactor");
            LOGGER.warn("");
            LOGGER.warn("  Rent transactions will NOT work until one of these mods is installed.");
            LOGGER.warn("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        }
    }
    
    /**
     * Get the currently loaded currency mod.
     */
    public static CurrencyMod getLoadedCurrencyMod() {
        // Detection runs lazily on first use if the constructor-time call has not happened yet.
        if (loadedCurrencyMod == null) {
            detectCurrencyMod();
        }
        return loadedCurrencyMod;
    }
    
    /**
     * Check if a specific currency mod is loaded.
     */
    public static boolean isCurrencyModLoaded(CurrencyMod mod) {
        // This asks ModList directly and ignores the cached selection. It returns true for any
        // installed mod, including one that lost to a higher-priority mod.
        return ModList.get().isLoaded(mod.getModId());
    }
    
    /**
     * Check if any supported currency mod is loaded.
     */
    public static boolean isAnyCurrencyModLoaded() {
        // May trigger detection, which logs the selection or the no-mod warning.
        return getLoadedCurrencyMod() != CurrencyMod.NONE;
    }
}
