package com.example.flan_rent.events;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

// SKELETON: filled by the BlueMap work.
public class ClaimDisplayModifier {
    public ClaimDisplayModifier() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
    }
}
