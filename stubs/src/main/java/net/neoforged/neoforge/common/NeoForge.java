// Stand-in for NeoForge's NeoForge class: the game event bus, a real bus from the served bus library.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** Not final here, so that a host starting a fresh server in the same process gets a fresh bus. */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();
}
