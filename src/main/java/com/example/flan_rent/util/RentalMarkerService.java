package com.example.flan_rent.util;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;

import io.github.flemmli97.flan.claim.Claim;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to manage rental plot data for BlueMap display.
 * Coordinates between rental shops and Flan claims to display information on BlueMap.
 */
public class RentalMarkerService {

    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent-Markers");

    // Map claim identifier -> Rental shop data
    private static final Map<String, RentalShopData> claimToShopMap = new HashMap<>();

    /**
     * Called when a new rental shop is created.
     * Links the rental shop to its corresponding claim for BlueMap display.
     */
    public static void onRentalShopCreated(ServerLevel serverLevel, RentalShopData shop) {
        // Null arguments are ignored silently, and errors below are logged but not rethrown.
        if (serverLevel == null || shop == null) {
            return;
        }

        try {
            // Get the claim at the shop's position
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (claim != null) {
                // Create a unique identifier for the claim
                String claimId = getClaimIdentifier(claim);

                // Link the shop to the claim for BlueMap display
                claimToShopMap.put(claimId, shop);

                LOGGER.info("Rental shop '{}' linked to claim at {}", shop.name, shop.getPosition());
            }
        } catch (Exception e) {
            LOGGER.error("Error linking rental shop to claim", e);
        }
    }

    /**
     * Called when a rental shop is deleted.
     * Removes the link from claim to shop.
     */
    public static void onRentalShopDeleted(ServerLevel serverLevel, RentalShopData shop) {
        if (serverLevel == null || shop == null) {
            return;
        }

        try {
            // Get the claim at the shop's position
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            // The BlueMap markers are removed by shop name even when no claim is found at the shop
            // position.
            if (claim != null) {
                String claimId = getClaimIdentifier(claim);
                // Only this shop's own link is removed, not one another shop holds for the claim
                claimToShopMap.remove(claimId, shop);

                LOGGER.info("Rental shop '{}' unlinked from claim", shop.name);
            }

            // Remove BlueMap markers
            BlueMapMarkerManager.removeRentalMarkers(shop.name);
        } catch (Exception e) {
            LOGGER.error("Error unlinking rental shop from claim", e);
        }
    }

    /**
     * Called when a plot is rented or becomes available.
     * Updates the display information.
     */
    public static void onRentalStatusChanged(ServerLevel serverLevel, RentalShopData shop) {
        if (serverLevel == null || shop == null) {
            return;
        }

        try {
            // Get the claim at the shop's position
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (claim != null) {
                String claimId = getClaimIdentifier(claim);

                // Update the link if needed
                claimToShopMap.put(claimId, shop);

                // A null renterName means the plot is available.
                String status = shop.renterName != null ? "RENTED by " + shop.renterName : "AVAILABLE";
                LOGGER.info("Rental shop '{}' status changed: {}", shop.name, status);
            }
        } catch (Exception e) {
            LOGGER.error("Error updating rental status", e);
        }
    }

    /**
     * Gets the rental shop managing this claim.
     */
    public static RentalShopData getRentalShopForClaim(Claim claim) {
        if (claim == null) {
            return null;
        }

        String claimId = getClaimIdentifier(claim);
        // Returns null when no shop is linked to this claim.
        return claimToShopMap.get(claimId);
    }

    /**
     * Initializes the service by scanning all existing rental shops.
     */
    public static void initialize(ServerLevel serverLevel) {
        if (serverLevel == null) {
            return;
        }

        try {
            // The map is rebuilt from scratch, so links from earlier runs or deleted shops do not
            // survive.
            claimToShopMap.clear();

            // Link all existing rental shops to their claims
            for (RentalShopData shop : AdminCommands.rentalShops.values()) {
                // Each shop is looked up in its own dimension. Shops whose dimension cannot be
                // resolved get no claim link.
                ServerLevel shopLevel = resolveShopLevel(serverLevel, shop);
                if (shopLevel == null) {
                    continue;
                }

                Claim claim = ClaimHelper.getClaimOrSubclaim(shopLevel, shop.getPosition());
                if (claim != null) {
                    String claimId = getClaimIdentifier(claim);
                    claimToShopMap.put(claimId, shop);
                }
            }

            LOGGER.info("Initialized rental marker service with {} rental shops", claimToShopMap.size());
        } catch (Exception e) {
            LOGGER.error("Error initializing rental marker service", e);
        }
    }

    /**
     * Creates a unique identifier for a claim for use as map key.
     */
    private static String getClaimIdentifier(Claim claim) {
        // Owner UUID (or "admin" for unowned claims) combined with the claim's hash code
        UUID owner = claim.getOwner();
        String ownerStr = owner != null ? owner.toString() : "admin";
        // The map key is the owner UUID (or "admin") plus the claim's hashCode in hex. Lookups and
        // removals only match if the Claim found at the shop position yields the same string. Two
        // shops in one claim share a key, and the later put replaces the earlier one.
        return ownerStr + "_" + Integer.toHexString(claim.hashCode());
    }

    /**
     * Gets detailed rental information for a shop formatted for BlueMap display.
     */
    public static String formatRentalInfoForBlueMap(RentalShopData shop, ServerLevel serverLevel) {
        // A null shop yields an empty string rather than an HTML fragment.
        if (shop == null) {
            return "";
        }

        try {
            StringBuilder html = new StringBuilder();
            html.append("<div style='font-size: 12px; font-family: monospace;'>");

            // Title
            html.append("<b>🏪 ").append(escape(shop.name)).append("</b><br>");

            // Owner
            Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (claim != null && claim.getOwner() != null) {
                html.append("<b>Owner:</b> ").append(claim.getOwner()).append("<br>");
            }

            // Plot info
            html.append("<b>Location:</b> X:").append(shop.posX).append(" Y:").append(shop.posY).append(" Z:").append(shop.posZ).append("<br>");

            // Price info
            html.append("<b>Purchase Price:</b> ").append(formatPrice(shop.purchasePrice, shop)).append("<br>");
            html.append("<b>Daily Rent:</b> ").append(formatPrice(shop.rentCost, shop)).append("<br>");

            // Status
            if (shop.renterName != null) {
                html.append("<b>Status:</b> 🔒 RENTED<br>");
                html.append("<b>Renter:</b> ").append(escape(shop.renterName)).append("<br>");
                html.append("<b>Last Payment:</b> ").append(shop.getFormattedLastRentPaymentDate()).append("<br>");

                if (shop.isBehindOnPayments()) {
                    html.append("<b style='color: red;'>⚠️ Behind on Payments: ")
                        .append(shop.getMissedRentCount()).append(" missed rent(s)</b><br>");
                }
            } else {
                html.append("<b>Status:</b> 🔓 AVAILABLE<br>");
            }

            html.append("</div>");

            return html.toString();
        } catch (Exception e) {
            LOGGER.error("Error formatting rental info for BlueMap", e);
            // Any failure while building the popup returns this fixed fragment instead of a
            // partial one.
            return "<div>Rental Plot (unable to load details)</div>";
        }
    }

    /**
     * Formats a price amount with the appropriate currency name, using CoinValue when available.
     */
    private static String formatPrice(long amount, RentalShopData shop) {
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        // Only Lightman's Currency coin types go through CoinValue; other types are labelled as
        // emeralds. Create Numismatics amounts are labelled as spurs, and any other mod as plain
        // "Currency".
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Check if we're using a coin type
            if (shop.lightmansCoinType != null && !shop.lightmansCoinType.contains("emerald")) {
                try {
                    // Try to format using the CoinValue class, loaded through the context classloader
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    // CoinValue is reached by reflection, so this class has no compile-time
                    // dependency on the currency mod.
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                    // The static fromNumber is called with the chain id "main" and the raw amount.
                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", amount);
                    
                    if (formattedMoneyValue != null) {
                        Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                        // A null or empty string from getString falls through to the "Coins"
                        // fallback.
                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    // Any reflection failure is logged only at debug level, and the price still
                    // renders as a raw number.
                    LOGGER.debug("Could not format price using CoinValue, falling back to raw value: {}", e.getMessage());
                }
                // Fallback: raw amount with "Coins"
                return amount + " Coins";
            } else {
                // Otherwise the price is in emeralds
                return amount + " Emeralds";
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            return amount + " Spurs";
        }
        return amount + " Currency";
    }

    /**
     * Escapes HTML special characters.
     */
    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // The ampersand must be replaced first. Otherwise the entities added by later replacements
        // would be escaped again, so "<" would end up as "&amp;lt;" instead of "&lt;".
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&#39;");
    }

    /**
     * Gets all rental shops.
     */
    public static Map<String, RentalShopData> getAllRentalShops() {
        // Returns a copy keyed by claim identifier, not by shop name, so callers cannot change the
        // internal map.
        return new HashMap<>(claimToShopMap);
    }

    private static ServerLevel resolveShopLevel(ServerLevel fallbackLevel, RentalShopData shop) {
        // A null or blank dimension is treated as the overworld.
        String dimensionId = (shop.dimension == null || shop.dimension.isBlank())
            ? "minecraft:overworld"
            : shop.dimension;

        // An unparsable dimension id makes this return null, and the caller then skips the shop.
        ResourceLocation location = ResourceLocation.tryParse(dimensionId);
        if (location == null) {
            LOGGER.warn("Invalid dimension '{}' for shop '{}'", dimensionId, shop.name);
            return null;
        }

        ResourceKey<Level> levelKey = ResourceKey.create(Registries.DIMENSION, location);
        // The passed level is used only to reach the server. The result is null when the server
        // has no level for this key.
        return fallbackLevel.getServer().getLevel(levelKey);
    }
}
