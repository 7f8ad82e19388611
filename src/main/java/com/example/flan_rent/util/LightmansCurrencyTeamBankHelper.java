package com.example.flan_rent.util;

import io.github.lightman314.lightmanscurrency.api.teams.ITeam;
import io.github.lightman314.lightmanscurrency.api.teams.TeamAPI;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Resolves the bank names of /flanrent setbank and setdefaultbank to a player's or a Lightman's
 * Currency team's bank account, and checks who may use a team's bank.
 */
public class LightmansCurrencyTeamBankHelper {
    public static class BankAccount {
        public enum Type { PLAYER, TEAM }

        public final Type type;
        // The player's UUID, or the team id as a Long
        public final Object value;

        public BankAccount(Type type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    /** An online player of that name, else a team of that name, else null. */
    public static BankAccount lookupBankAccount(String name, MinecraftServer server) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player != null) {
            return new BankAccount(BankAccount.Type.PLAYER, player.getUUID());
        }
        for (ITeam team : TeamAPI.getApi().GetAllTeams(false)) {
            if (team.getName().equalsIgnoreCase(name)) {
                return new BankAccount(BankAccount.Type.TEAM, team.getID());
            }
        }
        return null;
    }

    /** A renter must be a member of the team; a landlord must be an admin or its owner. */
    public static boolean validateTeamBankAccess(ServerPlayer player, long teamID, boolean isRenter) {
        ITeam team = TeamAPI.getApi().GetTeam(false, teamID);
        if (team == null) {
            return false;
        }
        return isRenter ? team.isMember(player.getUUID()) : team.isAdmin(player.getUUID());
    }

    /** A line naming the team and its id, or null when there is no such team. */
    public static String getTeamBankDescription(long teamID) {
        ITeam team = TeamAPI.getApi().GetTeam(false, teamID);
        return team == null ? null : "[Team] " + team.getName() + " (ID: " + team.getID() + ")";
    }
}
