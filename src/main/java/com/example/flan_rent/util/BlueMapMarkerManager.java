package com.example.flan_rent.util;

import com.example.flan_rent.data.RentalShopData;

import java.util.Collection;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages BlueMap markers for rental shops.
 * Uses reflection to avoid compile-time dependencies on BlueMap API.
 */
public class BlueMapMarkerManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRent-BlueMap");
    private static boolean initialized = false;
    private static boolean blueMapAvailable = false;
    /**
     * Keyed like the shape marker, "rental_" plus the shop name. The value is the last detail HTML
     * sent, used only to skip unchanged updates.
     */
    private static final java.util.Map<String, String> existingMarkers = new java.util.HashMap<>(); // Track marker content (marker key -> HTML content)
    /**
     * Set by each updateRentalMarker call that passes the null checks. The deprecated overloads do
     * nothing while it is null.
     */
    private static net.minecraft.server.level.ServerLevel cachedServerLevel = null; // Cache for deprecated method compatibility
    /**
     * Counted once per shop update, not per map, and cleared by logMarkerSummary.
     */
    private static int poiMarkersCreated = 0; // Track POI markers for summary logging
    private static int shapeMarkersCreated = 0; // Track shape markers for summary logging
    
    /**
     * Initialize the BlueMap marker manager.
     * Checks if BlueMap API is available.
     */
    public static void initialize() {
        // initialized becomes true on every branch, so ensureInitialized runs this check once.
        // blueMapAvailable needs both the API class and the config switch.
        try {
            // Check if BlueMap API classes are available
            Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            
            // Check if BlueMap integration is enabled in config
            if (com.example.flan_rent.data.Config.isBlueMapEnabled()) {
                blueMapAvailable = true;
                initialized = true;
                LOGGER.info("BlueMap detected and ENABLED - rental markers will be created on the map");
            } else {
                blueMapAvailable = false;
                initialized = true;
                LOGGER.info("BlueMap detected but DISABLED in config - rental markers will not be shown");
            }
        } catch (ClassNotFoundException e) {
            blueMapAvailable = false;
            initialized = true;
            LOGGER.debug("BlueMap not available - rental markers disabled: {}", e.getMessage());
        }
    }
    
    /**
     * Ensure BlueMap integration has been initialized.
     * Called lazily when first needed.
     */
    public static void ensureInitialized() {
        if (!initialized) {
            initialize();
        }
    }
    
    /**
     * Check if BlueMap API is available.
     * Checks availability dynamically every time instead of caching at startup.
     * @return true if BlueMap API is available, false otherwise
     */
    public static boolean isBlueMapAvailable() {
        // Unlike blueMapAvailable, this ignores the config switch and updates no field.
        try {
            // Try to load BlueMap API classes dynamically
            Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    /**
     * Reset marker creation counters.
     */
    public static void resetMarkerCounters() {
        poiMarkersCreated = 0;
        shapeMarkersCreated = 0;
    }
    
    /**
     * Log summary of markers created, then reset the counters.
     */
    public static void logMarkerSummary() {
        // Counters are reset only after logging. When both are zero there is nothing to reset.
        if (poiMarkersCreated > 0 || shapeMarkersCreated > 0) {
            LOGGER.info("Created {} bluemap poi markers and {} shape markers", poiMarkersCreated, shapeMarkersCreated);
            resetMarkerCounters();
        }
    }
    
    /**
     * Update or create a marker for a rental shop.
     * Compares data to avoid unnecessary updates.
     */
    public static void updateRentalMarker(net.minecraft.server.level.ServerLevel serverLevel, RentalShopData shop) {
        // blueMapAvailable starts false and is set only by initialize. Nothing is drawn until
        // initialize or ensureInitialized has run and the config enables BlueMap.
        if (!blueMapAvailable || shop == null || serverLevel == null) {
            return;
        }
        
        // This is stored before the content check, so the deprecated overloads reuse the latest
        // level even when this call changes nothing.
        cachedServerLevel = serverLevel; // Cache for compatibility
        
        try {
            // Create marker HTML content to check if it has changed
            String detailContent;
            if (shop.renterName != null && !shop.renterName.isEmpty()) {
                detailContent = "Name: " + escapeHtml(shop.name) + "<br>Status: Rented<br>Renter: " + escapeHtml(shop.renterName) + "<br>Rent Cost: " + formatPrice(shop.rentCost);
            } else {
                detailContent = "Name: " + escapeHtml(shop.name) + "<br>Status: Available<br>Purchase Cost: " + formatPrice(shop.purchasePrice) + "<br>Rent Cost: " + formatPrice(shop.rentCost);
            }
            
            // The shop name alone identifies the marker. This tracking key equals the shape marker
            // key, and the POI key is the same with "poi_" in front, so two shops with one name
            // share markers. The removal methods rebuild these keys from the same prefixes, so all
            // of them must change together.
            String key = "rental_" + shop.name;
            String oldContent = existingMarkers.get(key);
            
            // Only recreate markers if content has actually changed
            boolean needsUpdate = !detailContent.equals(oldContent);
            
            // Only the detail text is compared, so a change that leaves the text alone, such as a
            // resized claim, is not redrawn until forceUpdateMarker clears the entry.
            if (!needsUpdate) {
                return;
            }
            
            // Get the claim for this rental shop
            net.minecraft.core.BlockPos blockPos = shop.getPosition();
            
            io.github.flemmli97.flan.claim.Claim claim = 
                ClaimHelper.getClaimOrSubclaim(serverLevel, blockPos);
            
            // Create markers (both POI and Shape) for the claim area
            if (claim != null) {
                // The content is recorded only once a map took the shape, so a shop with no claim,
                // no BlueMap instance or no map for its level is retried on every call.
                if (createOrUpdateShapeMarker(serverLevel, shop, claim, detailContent)) {
                    existingMarkers.put(key, detailContent);
                }
                // Note: Logging handled by markerSummary, not individual markers
            } else {
                LOGGER.warn("Could not find claim for rental shop '{}'", shop.name);
            }
            
        } catch (Exception e) {
            LOGGER.error("Error updating BlueMap marker for shop '{}': {}", shop.name, e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Escape text for safe inclusion in marker HTML detail content.
     */
    private static String escapeHtml(String text) {
        // A null name shows as the literal text null rather than breaking the string build.
        if (text == null) {
            return "null";
        }
        // The ampersand must be replaced first. Done later, it would turn the entities made by the
        // other replacements into forms like &amp;lt;.
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }
    
    /**
     * Format a price value according to the detected currency mod.
     * @param price The raw price value
     * @return Formatted price string (e.g., "50" for Numismatics, "$0.50" for Impactor)
     */
    private static String formatPrice(long price) {
        try {
            com.example.flan_rent.CurrencyModCompat.CurrencyMod currencyMod = 
                com.example.flan_rent.CurrencyModCompat.getLoadedCurrencyMod();
            
            if (currencyMod == com.example.flan_rent.CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                // Use Lightman's Currency CoinValue API to format the price
                // Use reflection to avoid ClassLoader conflicts
                try {
                    // Load Lightman's classes through the context ClassLoader
                    ClassLoader targetClassLoader = Thread.currentThread().getContextClassLoader();
                    
                    Class<?> coinValueClass = targetClassLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    java.lang.reflect.Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                    // The price goes to fromNumber with "main" as the first argument. A null
                    // result, a null or empty string, or any reflection failure falls through to
                    // the raw number.
                    Object coinValue = fromNumberMethod.invoke(null, "main", price);
                    
                    if (coinValue != null) {
                        java.lang.reflect.Method getStringMethod = coinValue.getClass().getMethod("getString");
                        Object moneyResult = getStringMethod.invoke(coinValue);
                        
                        if (moneyResult != null) {
                            String moneyString = moneyResult.toString();
                            if (!moneyString.isEmpty()) {
                                return moneyString;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Fallback to raw price if reflection fails
                    LOGGER.debug("Could not format Lightman's Currency price, using raw value: {}", e.getMessage());
                }
                return String.valueOf(price);
            } else if (currencyMod == com.example.flan_rent.CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
                // Create Numismatics uses simple numbers
                return String.valueOf(price);
            } else if (currencyMod == com.example.flan_rent.CurrencyModCompat.CurrencyMod.IMPACTOR) {
                // Impactor uses dollar format
                return String.format(Locale.US, "$%.2f", price / 100.0);
            }
        } catch (Exception e) {
            LOGGER.debug("Error detecting currency mod, using raw value: {}", e.getMessage());
        }
        
        // Fallback: just return the raw number
        return String.valueOf(price);
    }
    
    /**
     * Create or update a shape marker on BlueMap to show the rental shop's claim area.
     */
    @SuppressWarnings("unchecked")
    private static boolean createOrUpdateShapeMarker(net.minecraft.server.level.ServerLevel serverLevel, RentalShopData shop, io.github.flemmli97.flan.claim.Claim claim, String detailContent) {
        try {
            Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            Class<?> shapeMarkerClass = Class.forName("de.bluecolored.bluemap.api.markers.ShapeMarker");
            Class<?> poiMarkerClass = Class.forName("de.bluecolored.bluemap.api.markers.POIMarker");
            Class<?> shapeClass = Class.forName("de.bluecolored.bluemap.api.math.Shape");
            Class<?> colorClass = Class.forName("de.bluecolored.bluemap.api.math.Color");
            Class<?> markerSetClass = Class.forName("de.bluecolored.bluemap.api.markers.MarkerSet");
            Class<?> vector3dClass = Class.forName("com.flowpowered.math.vector.Vector3d");
            
            java.lang.reflect.Method getInstanceMethod = blueMapAPIClass.getMethod("getInstance");
            java.util.Optional<?> api = (java.util.Optional<?>) getInstanceMethod.invoke(null);
            if (!api.isPresent()) {
                LOGGER.debug("BlueMap API not available");
                return false;
            }
            
            Object blueMapAPI = api.get();
            
            java.util.List<Object> targetMaps = resolveMapsForLevel(blueMapAPI, serverLevel, shop.name);
            if (targetMaps.isEmpty()) {
                return false;
            }
            
            // Get claim bounds; max edges are extended by one block to cover the full block
            io.github.flemmli97.flan.claim.ClaimBox box = claim.display().box();
            double minX = box.minX();
            // The claim box is read as block coordinates, so adding 1 to the max side makes the
            // rectangle cover the last block. Example: minX 10 and maxX 12 give 10 to 13, three
            // blocks wide, with a center of 11.5.
            double maxX = box.maxX() + 1;
            double minZ = box.minZ();
            double maxZ = box.maxZ() + 1;
            
            // Create center position for POI marker
            double centerX = (minX + maxX) / 2.0;
            double centerZ = (minZ + maxZ) / 2.0;
            
            // Create 2D rectangle shape
            java.lang.reflect.Method createRectMethod = shapeClass.getMethod("createRect", double.class, double.class, double.class, double.class);
            Object shape = createRectMethod.invoke(null, minX, minZ, maxX, maxZ);
            
            // Create Vector3d for position (center of the claim)
            java.lang.reflect.Constructor<?> vector3dConstructor = vector3dClass.getConstructor(double.class, double.class, double.class);
            Object position = vector3dConstructor.newInstance(centerX, 64.0, centerZ);
            
            // Create ShapeMarker builder
            java.lang.reflect.Method builderMethod = shapeMarkerClass.getMethod("builder");
            Object builderObj = builderMethod.invoke(null);
            // The builder class comes from the first builder and is reused for every chained call.
            // Each return value replaces builderObj, so a builder that returns a new object per
            // step still works.
            Class<?> builderClass = builderObj.getClass();
            
            // Chain builder methods
            java.lang.reflect.Method labelMethod = builderClass.getMethod("label", String.class);
            builderObj = labelMethod.invoke(builderObj, shop.name);
            
            java.lang.reflect.Method positionMethod = builderClass.getMethod("position", vector3dClass);
            builderObj = positionMethod.invoke(builderObj, position);
            
            java.lang.reflect.Method shapeMethod = builderClass.getMethod("shape", shapeClass, float.class);
            builderObj = shapeMethod.invoke(builderObj, shape, 64.0f);
            
            java.lang.reflect.Method detailMethod = builderClass.getMethod("detail", String.class);
            builderObj = detailMethod.invoke(builderObj, detailContent);
            
            // Set color based on rental status - purple/magenta if rented, green if available
            boolean isRented = shop.renterName != null && !shop.renterName.isEmpty();
            Object lineColor;
            Object fillColor;
            
            if (isRented) {
                // Purple/magenta for rented
                lineColor = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(255, 0, 255, 0.9f);  // Bright purple/magenta
                fillColor = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(255, 0, 255, 0.3f);  // Semi-transparent purple/magenta fill
            } else {
                // Green for available
                lineColor = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(0, 255, 0, 0.8f);  // Green line
                fillColor = colorClass.getConstructor(int.class, int.class, int.class, float.class)
                    .newInstance(0, 255, 0, 0.2f);  // Semi-transparent green fill
            }
            
            java.lang.reflect.Method lineColorMethod = builderClass.getMethod("lineColor", colorClass);
            builderObj = lineColorMethod.invoke(builderObj, lineColor);
            
            java.lang.reflect.Method lineWidthMethod = builderClass.getMethod("lineWidth", int.class);
            builderObj = lineWidthMethod.invoke(builderObj, 3);
            
            java.lang.reflect.Method fillColorMethod = builderClass.getMethod("fillColor", colorClass);
            builderObj = fillColorMethod.invoke(builderObj, fillColor);
            
            java.lang.reflect.Method depthTestMethod = builderClass.getMethod("depthTestEnabled", boolean.class);
            // Position y and shape height are fixed at 64 rather than taken from the claim. With
            // depth test off, the shape is drawn even where terrain is higher.
            builderObj = depthTestMethod.invoke(builderObj, false);  // Make shapes render on top
            
            // Set sorting to very high value to ensure rental markers appear above other markers
            java.lang.reflect.Method sortingMethod = builderClass.getMethod("sorting", Integer.class);
            // Rental shapes and POIs get the highest possible sorting. Claim shapes in
            // "flan.claims" are set to 100 further down, so rentals draw above claim outlines.
            builderObj = sortingMethod.invoke(builderObj, Integer.MAX_VALUE);
            
            java.lang.reflect.Method buildMethod = builderClass.getMethod("build");
            Object shapeMarker = buildMethod.invoke(builderObj);
            
            boolean shapeAdded = false;
            boolean poiAdded = false;
            
            // Each map is handled on its own, so a failure on one map does not stop the others.
            // The counters below rise at most once per shop, however many maps took the marker.
            for (Object map : targetMaps) {
                try {
                    java.lang.reflect.Method getMarkerSetsMethod = map.getClass().getMethod("getMarkerSets");
                    java.util.Map<String, Object> markerSets = (java.util.Map<String, Object>) getMarkerSetsMethod.invoke(map);
                    
                    Object markerSet = markerSets.get("rentals");
                    // The "rentals" set is created on first use per map and stored into that map's
                    // own marker-set map, which is changed in place.
                    if (markerSet == null) {
                        java.lang.reflect.Method markerSetBuilderMethod = markerSetClass.getMethod("builder");
                        Object markerSetBuilder = markerSetBuilderMethod.invoke(null);
                        java.lang.reflect.Method markerSetLabelMethod = markerSetBuilder.getClass().getMethod("label", String.class);
                        markerSetBuilder = markerSetLabelMethod.invoke(markerSetBuilder, "Rental Shops");
                        java.lang.reflect.Method markerSetBuildMethod = markerSetBuilder.getClass().getMethod("build");
                        markerSet = markerSetBuildMethod.invoke(markerSetBuilder);
                        markerSets.put("rentals", markerSet);
                    }
                    
                    // Add shape marker
                    java.lang.reflect.Method getMarkersMethod = markerSet.getClass().getMethod("getMarkers");
                    java.util.Map<String, Object> markers = (java.util.Map<String, Object>) getMarkersMethod.invoke(markerSet);
                    // Putting the same key again replaces the earlier shape marker, so repeated
                    // updates do not add duplicates.
                    markers.put("rental_" + shop.name, shapeMarker);
                    shapeAdded = true;
                    
                    // Also add POI marker for better visibility
                    try {
                        java.lang.reflect.Method poiBuilderMethod = poiMarkerClass.getMethod("builder");
                        Object poiBuilder = poiBuilderMethod.invoke(null);
                        Class<?> poiBuilderClass = poiBuilder.getClass();
                        
                        java.lang.reflect.Method poiLabelMethod = poiBuilderClass.getMethod("label", String.class);
                        poiBuilder = poiLabelMethod.invoke(poiBuilder, shop.name + " (Rental)");
                        
                        java.lang.reflect.Method poiPositionMethod = poiBuilderClass.getMethod("position", vector3dClass);
                        poiBuilder = poiPositionMethod.invoke(poiBuilder, position);
                        
                        java.lang.reflect.Method poiDetailMethod = poiBuilderClass.getMethod("detail", String.class);
                        poiBuilder = poiDetailMethod.invoke(poiBuilder, detailContent);
                        
                        java.lang.reflect.Method poiSortingMethod = poiBuilderClass.getMethod("sorting", Integer.class);
                        poiBuilder = poiSortingMethod.invoke(poiBuilder, Integer.MAX_VALUE);
                        
                        java.lang.reflect.Method poiBuildMethod = poiBuilderClass.getMethod("build");
                        Object poiMarker = poiBuildMethod.invoke(poiBuilder);
                        
                        markers.put("poi_rental_" + shop.name, poiMarker);
                        poiAdded = true;
                    } catch (Exception e) {
                        LOGGER.debug("Could not create POI marker for shop '{}': {}", shop.name, e.getMessage());
                    }

                    // Adjust sorting of Flan claim shapes (claims marker set)
                    try {
                        Object claimsMarkerSet = markerSets.get("flan.claims");
                        if (claimsMarkerSet != null) {
                            java.lang.reflect.Method getClaimMarkersMethod = claimsMarkerSet.getClass().getMethod("getMarkers");
                            java.util.Map<String, Object> claimMarkers = (java.util.Map<String, Object>) getClaimMarkersMethod.invoke(claimsMarkerSet);
                            
                            // Give claim shapes a sorting value below the rental markers so rentals draw on top
                            for (Object claimMarker : claimMarkers.values()) {
                                try {
                                    // Markers without setSorting(Integer) are skipped one at a
                                    // time. Any other failure ends the loop and is logged below.
                                    // Every claim marker on each map touched is rewritten each
                                    // time a rental marker is rebuilt.
                                    claimMarker.getClass().getMethod("setSorting", Integer.class).invoke(claimMarker, 100);
                                } catch (NoSuchMethodException ignored) {}
                            }
                            LOGGER.debug("Applied sorting values to Flan claim markers for proper layering");
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Could not optimize Flan marker sorting: {}", e.getMessage());
                    }
                                        
                } catch (Exception e) {
                    LOGGER.debug("Could not add marker to BlueMap map for shop '{}': {}", shop.name, e.getMessage());
                }
            }
            
            // Track markers created for summary logging
            if (shapeAdded) {
                shapeMarkersCreated++;
            }
            if (poiAdded) {
                poiMarkersCreated++;
            }
            return shapeAdded;
            
        } catch (Exception e) {
            LOGGER.error("Failed to create BlueMap marker for shop '{}': {}", shop.name, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Only the maps of the BlueMap world matching this level are used. If the runtime has no
     * getWorld(Object), or the result is not an Optional, the list stays empty and the shop gets
     * no marker.
     */
    private static java.util.List<Object> resolveMapsForLevel(Object blueMapAPI, net.minecraft.server.level.ServerLevel serverLevel, String shopName) {
        java.util.List<Object> targetMaps = new java.util.ArrayList<>();

        // 1) Fast path: direct BlueMap -> world lookup by ServerLevel
        try {
            java.lang.reflect.Method getWorldByLevelMethod = blueMapAPI.getClass().getMethod("getWorld", Object.class);
            Object worldResult = getWorldByLevelMethod.invoke(blueMapAPI, serverLevel);
            if (worldResult instanceof java.util.Optional<?>) {
                java.util.Optional<?> worldOptional = (java.util.Optional<?>) worldResult;
                if (worldOptional.isPresent()) {
                    Object bluemapWorld = worldOptional.get();
                    java.lang.reflect.Method getMapsMethod = bluemapWorld.getClass().getMethod("getMaps");
                    Iterable<?> maps = (Iterable<?>) getMapsMethod.invoke(bluemapWorld);
                    for (Object map : maps) {
                        targetMaps.add(map);
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            LOGGER.debug("BlueMap runtime does not provide getWorld(Object): {}", e.getMessage());
        } catch (Exception e) {
            LOGGER.debug("Failed to resolve BlueMap world via getWorld(Object) for '{}': {}", shopName, e.getMessage());
        }

        // Each shop that resolves to no map logs at warn level and lists every loaded world with
        // its maps, to show why the level did not match.
        if (targetMaps.isEmpty()) {
            logBlueMapWorldDiagnostics(blueMapAPI, serverLevel, shopName);
        }

        return targetMaps;
    }

    private static void logBlueMapWorldDiagnostics(Object blueMapAPI, net.minecraft.server.level.ServerLevel serverLevel, String shopName) {
        String levelDimension = serverLevel.dimension().location().toString();

        LOGGER.warn("No BlueMap world mapping found for shop '{}' in dimension '{}'", shopName, levelDimension);

        try {
            java.lang.reflect.Method getWorldsMethod = blueMapAPI.getClass().getMethod("getWorlds");
            Collection<?> worlds = (Collection<?>) getWorldsMethod.invoke(blueMapAPI);
            if (worlds.isEmpty()) {
                LOGGER.warn("BlueMap diagnostics: no worlds currently loaded");
                return;
            }

            for (Object bluemapWorld : worlds) {
                String worldId = callToString(bluemapWorld, "getId");
                String saveFolder = callToString(bluemapWorld, "getSaveFolder");

                java.util.List<String> mapDescriptions = new java.util.ArrayList<>();
                try {
                    java.lang.reflect.Method getMapsMethod = bluemapWorld.getClass().getMethod("getMaps");
                    Iterable<?> mapsIterable = (Iterable<?>) getMapsMethod.invoke(bluemapWorld);
                    for (Object map : mapsIterable) {
                        String mapId = callToString(map, "getId");
                        String mapName = callToString(map, "getName");
                        mapDescriptions.add("id=" + mapId + ", name=" + mapName);
                    }
                } catch (Exception mapsError) {
                    mapDescriptions.add("<failed to read maps: " + mapsError.getMessage() + ">");
                }

                LOGGER.warn("BlueMap world diagnostics: worldId='{}', saveFolder='{}', maps={} ", worldId, saveFolder, mapDescriptions);
            }
        } catch (Exception e) {
            LOGGER.warn("BlueMap diagnostics failed for dimension '{}': {}", levelDimension, e.getMessage());
        }
    }

    /**
     * Never throws. A missing or failing method gives <unavailable> and a null result gives null,
     * so one bad world cannot stop the diagnostics loop.
     */
    private static String callToString(Object target, String methodName) {
        try {
            java.lang.reflect.Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            return value == null ? "null" : String.valueOf(value);
        } catch (Exception ignored) {
            return "<unavailable>";
        }
    }
    
    /**
     * Update or create a marker for a rental shop (legacy method for compatibility)
     * @deprecated Use the new method with ServerLevel parameter instead
     */
    @Deprecated
    public static void updateRentalMarker(String shopId, String shopName, double x, double y, double z, String renterName, long rentCost) {
        if (cachedServerLevel != null) {
            // Casting to int truncates toward zero, so x = -3.7 becomes -3, not -4. shopId is not
            // used, and purchasePrice keeps whatever the constructor sets.
            RentalShopData shop = new RentalShopData(shopName, new net.minecraft.core.BlockPos((int)x, (int)y, (int)z), System.currentTimeMillis());
            shop.renterName = renterName;
            shop.rentCost = rentCost;
            updateRentalMarker(cachedServerLevel, shop);
        }
    }
    
    /**
     * Force update a marker for a rental shop.
     * Removes any existing marker tracking before updating.
     */
    public static void forceUpdateMarker(net.minecraft.server.level.ServerLevel serverLevel, RentalShopData shop) {
        // This also requires initialized, though blueMapAvailable can only be true after
        // initialize has run.
        if (shop == null || serverLevel == null || !initialized || !blueMapAvailable) {
            return;
        }
        
        // Remove from tracking so it gets updated
        String key = "rental_" + shop.name;
        // With the entry gone, the next comparison sees null, so the marker is rebuilt even when
        // its text is unchanged.
        existingMarkers.remove(key);
        
        updateRentalMarker(serverLevel, shop);
    }
    
    /**
     * Force update a marker for a rental shop (legacy method for compatibility)
     * @deprecated Use the new method with ServerLevel parameter instead
     */
    @Deprecated
    public static void forceUpdateMarker(String shopId, String shopName, double x, double y, double z, String renterName, long rentCost) {
        if (cachedServerLevel != null) {
            RentalShopData shop = new RentalShopData(shopName, new net.minecraft.core.BlockPos((int)x, (int)y, (int)z), System.currentTimeMillis());
            shop.renterName = renterName;
            shop.rentCost = rentCost;
            forceUpdateMarker(cachedServerLevel, shop);
        }
    }
    
    /**
     * Remove a specific rental shop's markers from BlueMap.
     */
    public static void removeRentalMarkers(String shopName) {
        if (!blueMapAvailable) {
            return;
        }
        
        try {
            Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            
            java.lang.reflect.Method getInstanceMethod = blueMapAPIClass.getMethod("getInstance");
            java.util.Optional<?> api = (java.util.Optional<?>) getInstanceMethod.invoke(null);
            if (!api.isPresent()) {
                return;
            }
            
            Object blueMapAPI = api.get();
            
            // Get all worlds
            java.lang.reflect.Method getWorldsMethod = blueMapAPI.getClass().getMethod("getWorlds");
            Collection<?> allWorlds = (Collection<?>) getWorldsMethod.invoke(blueMapAPI);
            
            for (Object world : allWorlds) {
                java.lang.reflect.Method getMapsMethod = world.getClass().getMethod("getMaps");
                Iterable<?> maps = (Iterable<?>) getMapsMethod.invoke(world);
                
                for (Object map : maps) {
                    java.lang.reflect.Method getMarkerSetsMethod = map.getClass().getMethod("getMarkerSets");
                    java.util.Map<String, Object> markerSets = (java.util.Map<String, Object>) getMarkerSetsMethod.invoke(map);
                    
                    Object markerSet = markerSets.get("rentals");
                    if (markerSet != null) {
                        java.lang.reflect.Method getMarkersMethod = markerSet.getClass().getMethod("getMarkers");
                        java.util.Map<String, Object> markers = (java.util.Map<String, Object>) getMarkersMethod.invoke(markerSet);
                        
                        // Remove both the shape marker and POI marker for this shop
                        markers.remove("rental_" + shopName);
                        markers.remove("poi_rental_" + shopName);
                        
                        // This is logged once per map that has a rentals set, whether or not
                        // either key was present.
                        LOGGER.info("Removed BlueMap markers for deleted rental shop '{}'", shopName);
                    }
                }
            }
            
            // Also remove from our tracking
            String key = "rental_" + shopName;
            // Reached only when every world and map was processed without an exception; otherwise
            // the tracking entry stays.
            existingMarkers.remove(key);
            
        } catch (Exception e) {
            LOGGER.debug("Error removing BlueMap markers for shop '{}': {}", shopName, e.getMessage());
        }
    }
    
    /**
     * Remove a rental shop's marker from tracking.
     */
    public static void removeRentalMarker(String shopId) {
        // Remove from tracking
        String key = "rental_" + shopId;
        // This touches tracking only. The map markers stay, and the next updateRentalMarker for
        // this name rebuilds them even with unchanged text.
        existingMarkers.remove(key);
    }
    
    /**
     * Removes all rental shop markers from BlueMap and clears the internal tracking.
     */
    public static void removeAllRentalMarkers() {
        // Unlike the other entry points, this initializes on its own, so it can run before
        // anything else.
        if (!initialized) {
            initialize();
        }
        if (!blueMapAvailable) {
            return;
        }
        
        try {
            Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            
            java.lang.reflect.Method getInstanceMethod = blueMapAPIClass.getMethod("getInstance");
            java.util.Optional<?> api = (java.util.Optional<?>) getInstanceMethod.invoke(null);
            if (!api.isPresent()) {
                LOGGER.debug("BlueMapAPI instance not available for marker removal");
                return;
            }
            
            Object blueMapAPI = api.get();
            int totalMarkersRemoved = 0;
            
            // Get all worlds
            java.lang.reflect.Method getWorldsMethod = blueMapAPI.getClass().getMethod("getWorlds");
            Collection<?> allWorlds = (Collection<?>) getWorldsMethod.invoke(blueMapAPI);
            
            for (Object world : allWorlds) {
                java.lang.reflect.Method getMapsMethod = world.getClass().getMethod("getMaps");
                Iterable<?> maps = (Iterable<?>) getMapsMethod.invoke(world);
                
                for (Object map : maps) {
                    java.lang.reflect.Method getMarkerSetsMethod = map.getClass().getMethod("getMarkerSets");
                    java.util.Map<String, Object> markerSets = (java.util.Map<String, Object>) getMarkerSetsMethod.invoke(map);
                    
                    Object markerSet = markerSets.get("rentals");
                    if (markerSet != null) {
                        java.lang.reflect.Method getMarkersMethod = markerSet.getClass().getMethod("getMarkers");
                        java.util.Map<String, Object> markers = (java.util.Map<String, Object>) getMarkersMethod.invoke(markerSet);
                        
                        // Collect all rental_ and poi_rental_ markers from this map
                        java.util.List<String> keysToRemove = new java.util.ArrayList<>();
                        // Keys are collected first because removing from markers while iterating
                        // its keySet can throw ConcurrentModificationException. Both prefixes are
                        // checked since poi_rental_ keys do not start with rental_.
                        for (String key : markers.keySet()) {
                            if (key.startsWith("rental_") || key.startsWith("poi_rental_")) {
                                keysToRemove.add(key);
                            }
                        }
                        
                        for (String key : keysToRemove) {
                            try {
                                Object marker = markers.get(key);
                                if (marker != null) {
                                    // Try to delete the marker first
                                    try {
                                        java.lang.reflect.Method deleteMethod = marker.getClass().getMethod("delete");
                                        deleteMethod.invoke(marker);
                                    } catch (NoSuchMethodException e) {
                                        // If delete() doesn't exist, just remove from map
                                        markers.remove(key);
                                    }
                                    // Counts every marker found, whether handled by delete() or by
                                    // direct removal.
                                    totalMarkersRemoved++;
                                }
                            } catch (Exception e) {
                                LOGGER.debug("Error removing marker '{}': {}", key, e.getMessage());
                            }
                        }
                    }
                }
            }
            
            if (totalMarkersRemoved > 0) {
                LOGGER.info("Removed all {} BlueMap rental markers", totalMarkersRemoved);
            }
            
            // Clear the internal tracking map
            existingMarkers.clear();
            
        } catch (Exception e) {
            LOGGER.error("Error removing all BlueMap markers: {}", e.getMessage(), e);
        }
    }
}
