// Stand-in for CobbleDollars' Kotlin player extensions: the balance sync to the client.
package fr.harmex.cobbledollars.common.utils.extensions;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerExtensionKt {
    /** The real one sends the new balance to the player's client; this host has no clients. */
    public static void updateCobbleDollarsAccount(ServerPlayer player) {
    }
}
