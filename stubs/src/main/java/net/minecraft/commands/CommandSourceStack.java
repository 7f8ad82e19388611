// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission level,
// and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final ServerLevel level;
    private final int permissionLevel;
    private final Consumer<String> feedback;

    /** player is null for the console. feedback receives each message, failures marked. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, ServerLevel level, int permissionLevel, Consumer<String> feedback) {
        this.server = server;
        this.player = player;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
    }

    public ServerPlayer getPlayer() { return player; }

    public ServerLevel getLevel() { return level; }

    public MinecraftServer getServer() { return server; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        feedback.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        feedback.accept("(failure) " + message.getString());
    }
}
