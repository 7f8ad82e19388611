package com.example.flan_rent.util;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// SKELETON: filled by the currency work.
public class LightmansCurrencyTeamBankHelper {
    public static class BankAccount {
        public enum Type { PLAYER, TEAM }

        public final Type type;
        public final Object value;

        public BankAccount(Type type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    public static BankAccount lookupBankAccount(String name, MinecraftServer server) {
        return null;
    }

    public static boolean validateTeamBankAccess(ServerPlayer player, long teamID, boolean isRenter) {
        return false;
    }

    public static String getTeamBankDescription(long teamID) {
        return null;
    }
}
