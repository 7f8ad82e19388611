// Host side of the currency stand-ins: the console verbs money, balance and team, over every loaded currency mod.
package standin;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class Economy {
    /** Clears every currency stand-in's accounts for a fresh server. */
    public static void reset() {
    }

    /** Sets the player's account to amount in each loaded currency mod; returns what the console prints. */
    public static String setMoney(MinecraftServer server, UUID player, String amount) {
        return "no currency mod loaded";
    }

    /** The player's balance in each loaded currency mod. */
    public static String balance(MinecraftServer server, UUID player) {
        return "no currency mod loaded";
    }

    /** Creates a Lightman's Currency team with a bank account. */
    public static String team(String name, UUID owner, List<UUID> members) {
        return "Lightman's Currency is not loaded";
    }
}
