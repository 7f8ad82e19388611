// Stand-in for CobbleDollars' player interface (mixed into ServerPlayer): a player's CobbleDollars balance.
package fr.harmex.cobbledollars.common.utils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public interface CobbleDollarsPlayer {
    /** Player data by UUID, as the real mod keeps it in each player's saved data. */
    Map<UUID, BigInteger> BALANCES = new HashMap<>();

    BigInteger cobbleDollars$getCobbleDollars();

    void cobbleDollars$setCobbleDollars(BigInteger amount);
}
