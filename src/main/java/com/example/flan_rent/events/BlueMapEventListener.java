/*
 * Sends created and status-changed shops to RentalMarkerService and then refreshes their BlueMap
 * marker. A deleted shop goes to RentalMarkerService only.
 */
package com.example.flan_rent.events;

import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.util.BlueMapMarkerManager;
import com.example.flan_rent.util.RentalMarkerService;

import net.minecraft.server.level.ServerLevel;

/**
 * Tells the BlueMap side when a rental shop is created, changes status, or is deleted.
 */
public class BlueMapEventListener {
    public static void onShopCreated(RentalShopData shop, ServerLevel serverLevel) {
        RentalMarkerService.onRentalShopCreated(serverLevel, shop);
        updateMarker(shop, serverLevel);
    }

    public static void onShopStatusChanged(RentalShopData shop, ServerLevel serverLevel) {
        RentalMarkerService.onRentalStatusChanged(serverLevel, shop);
        updateMarker(shop, serverLevel);
    }

    public static void onShopDeleted(RentalShopData shop, ServerLevel serverLevel) {
        // Also removes the shop's markers
        RentalMarkerService.onRentalShopDeleted(serverLevel, shop);
    }

    private static void updateMarker(RentalShopData shop, ServerLevel serverLevel) {
        // Initialization is ensured before every update, so the first event after startup can draw
        // a marker.
        BlueMapMarkerManager.ensureInitialized();
        BlueMapMarkerManager.updateRentalMarker(serverLevel, shop);
    }
}
