package com.example.flan_rent.util;

import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Finds Flan claims and subclaims at a position.
 */
public class ClaimHelper {
    /** The subclaim at pos if there is one, else the claim, else null. */
    public static Claim getClaimOrSubclaim(ServerLevel serverLevel, BlockPos pos) {
        Claim claim = getMainClaim(serverLevel, pos);
        if (claim == null) {
            return null;
        }
        Claim subClaim = claim.getSubClaim(pos);
        return subClaim != null ? subClaim : claim;
    }

    /** The top-level claim at pos, or null. */
    public static Claim getMainClaim(ServerLevel serverLevel, BlockPos pos) {
        return ClaimStorage.get(serverLevel).getClaimAt(pos);
    }

    public static boolean isInSubclaim(ServerLevel serverLevel, BlockPos pos) {
        Claim claim = getMainClaim(serverLevel, pos);
        return claim != null && claim.getSubClaim(pos) != null;
    }
}
