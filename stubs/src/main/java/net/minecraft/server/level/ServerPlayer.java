// Stand-in for Minecraft's ServerPlayer: a player in a level. Like the real one after CobbleDollars' mixin,
// it carries a CobbleDollars balance (kept by UUID, so it is there before the player logs in).
package net.minecraft.server.level;

import java.math.BigInteger;

import fr.harmex.cobbledollars.common.utils.CobbleDollarsPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CobbleDollarsPlayer {
    private ServerLevel level;

    public ServerPlayer(ServerLevel level, String name, BlockPos position) {
        super(level.getServer(), name, position);
        this.level = level;
    }

    public ServerLevel serverLevel() { return level; }

    public void teleportTo(ServerLevel level, BlockPos position) {
        this.level = level;
        this.position = position;
    }

    @Override
    public BigInteger cobbleDollars$getCobbleDollars() {
        return BALANCES.getOrDefault(getUUID(), BigInteger.ZERO);
    }

    @Override
    public void cobbleDollars$setCobbleDollars(BigInteger amount) {
        BALANCES.put(getUUID(), amount);
    }
}
