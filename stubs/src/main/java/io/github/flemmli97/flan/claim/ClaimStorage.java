// Stand-in for Flan's ClaimStorage: the claims of one level, by owner (key null for admin claims).
package io.github.flemmli97.flan.claim;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.github.flemmli97.flan.integration.BlueMapClaims;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class ClaimStorage {
    private static final Map<ServerLevel, ClaimStorage> STORAGES = new HashMap<>();
    private final Map<UUID, Set<Claim>> claims = new LinkedHashMap<>();

    public static ClaimStorage get(ServerLevel level) {
        return STORAGES.computeIfAbsent(level, l -> new ClaimStorage());
    }

    /** The top-level claim at pos, or null. */
    public Claim getClaimAt(BlockPos pos) {
        return claims.values().stream().flatMap(Set::stream).filter(c -> c.insideClaim(pos)).findFirst().orElse(null);
    }

    public Map<UUID, Set<Claim>> getClaims() { return claims; }

    /**
     * Host side (Flan's claim tool): claims the box for owner (null: an admin claim). Inside an
     * existing claim it makes a subclaim of that claim, owned by the claim's owner.
     */
    public Claim createClaim(UUID owner, int x1, int z1, int x2, int z2) {
        Claim parent = getClaimAt(new BlockPos(x1, 0, z1));
        if (parent != null) {
            Claim sub = new Claim(parent.getOwner(), x1, z1, x2, z2, parent);
            parent.subClaims.add(sub);
            return sub;
        }
        Claim claim = new Claim(owner, x1, z1, x2, z2, null);
        claims.computeIfAbsent(owner, o -> new LinkedHashSet<>()).add(claim);
        BlueMapClaims.sync();
        return claim;
    }

    /** Host side (Flan's delete): removes a subclaim from its claim, or a claim with its subclaims. */
    public void deleteClaim(Claim claim) {
        if (claim.parentClaim() != null) {
            claim.parentClaim().subClaims.remove(claim);
        } else {
            claims.values().forEach(set -> set.remove(claim));
        }
        BlueMapClaims.sync();
    }
}
