// Stand-in for the dedicated server's start: a console that loads one mod the way NeoForge does, posts the
// server events it listens to, and reads verbs from standard input (see README, "The stand-in server").
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.brigadier.CommandDispatcher;
import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimStorage;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import standin.BlueMapHost;
import standin.Economy;

/**
 * Unlike Minecraft's Main, which boots a dedicated server from command-line options, this takes
 * args[0] as a mod class name and runs console verbs from standard input, or from line calls,
 * against levels, players and claims held in memory.
 */
public class Main {
    private final MinecraftServer server = new MinecraftServer("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Consumer<String> out;
    private boolean stopped;

    /**
     * Loads the mods named in -Dstandin.mods (comma-separated ids) and constructs modClass with a fresh
     * mod event bus and container, as NeoForge does. Every printed line also goes to out.
     */
    public Main(String modClass, Consumer<String> out) throws ReflectiveOperationException {
        this.out = line -> {
            System.out.println(line);
            out.accept(line);
        };
        Set<String> mods = new HashSet<>(Arrays.asList(System.getProperty("standin.mods", "").split("\\s*,\\s*")));
        mods.remove("");
        Class<?> main = Class.forName(modClass);
        mods.add(main.getAnnotation(Mod.class).value());
        mods.add("flan");
        ModList.setLoaded(mods);
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        Economy.reset();
        IEventBus modEventBus = BusBuilder.builder().build();
        // NeoForge also accepts other constructor shapes; here only (IEventBus, ModContainer)
        // works, and the class must carry @Mod.
        main.getConstructor(IEventBus.class, ModContainer.class).newInstance(modEventBus, new ModContainer(main.getAnnotation(Mod.class).value()));
        this.out.accept("Loaded mods: " + mods);
    }

    public static void main(String[] args) throws Exception {
        Main main = new Main(args[0], line -> { });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!main.stopped && (line = in.readLine()) != null) {
            main.line(line);
        }
        if (!main.stopped) main.line("stop");
    }

    public MinecraftServer server() { return server; }

    /** Runs one console line. */
    public void line(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        out.accept("> " + line);
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "start" -> {
                    if (ModList.get().isLoaded("bluemap")) BlueMapHost.start(server);
                    NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
                    NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
                }
                case "join" -> join(w);
                case "op" -> ops.add(known(w[1]));
                case "as" -> {
                    ServerPlayer player = server.getPlayerList().getPlayerByName(w[1]);
                    if (player == null) {
                        out.accept(w[1] + " is not online");
                        return;
                    }
                    command(line.substring(line.indexOf(w[1], 2) + w[1].length()).trim(), player);
                }
                case "claim" -> {
                    UUID owner = w[1].equals("admin") ? null : known(w[1]);
                    Claim claim = ClaimStorage.get(level(w, 6)).createClaim(owner, i(w[2]), i(w[3]), i(w[4]), i(w[5]));
                    out.accept((claim.parentClaim() != null ? "Subclaim " : "Claim ") + claim.getClaimID() + " " + claim.display().box());
                }
                case "unclaim" -> {
                    ServerLevel level = level(w, 3);
                    Claim claim = claimAt(level, i(w[1]), i(w[2]));
                    if (claim == null) {
                        out.accept("No claim there");
                    } else {
                        ClaimStorage.get(level).deleteClaim(claim);
                        out.accept("Removed claim " + claim.getClaimID());
                    }
                }
                case "group" -> {
                    Claim claim = claimAt(server.overworld(), i(w[1]), i(w[2]));
                    boolean changed = claim != null && claim.setPlayerGroup(known(w[3]), w[4].equals("none") ? null : w[4], true);
                    out.accept(changed ? "Group of " + w[3] + " set to " + w[4] : "Group not changed");
                }
                case "money" -> out.accept(Economy.setMoney(server, known(w[1]), w[2]));
                case "balance" -> out.accept(w[1] + ": " + Economy.balance(server, known(w[1])));
                case "team" -> {
                    List<UUID> members = new ArrayList<>();
                    for (int k = 3; k < w.length; k++) members.add(known(w[k]));
                    out.accept(Economy.team(w[1], known(w[2]), members));
                }
                case "tick" -> {
                    // Posts only the Post event, n times; a real NeoForge server posts both Pre
                    // and Post each tick.
                    for (int k = 0; k < i(w[1]); k++) NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
                }
                case "markers" -> BlueMapHost.markers().forEach(out);
                case "bluemap" -> BlueMapHost.reload();
                case "stop" -> {
                    NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
                    stopped = true;
                }
                default -> command(line, null);
            }
        } catch (RuntimeException e) {
            out.accept("Error: " + e);
        }
    }

    private void join(String[] w) {
        UUID uuid = known(w[1]);
        ServerLevel level = level(w, 5);
        BlockPos pos = new BlockPos(i(w[2]), i(w[3]), i(w[4]));
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player != null) {
            player.teleportTo(level, pos);
            return;
        }
        player = new ServerPlayer(level, w[1], pos);
        server.getPlayerList().getPlayers().add(player);
        out.accept(w[1] + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void command(String command, ServerPlayer player) {
        String who = player == null ? "Console" : player.getName().getString();
        // The console and ops get level 4 and everyone else 0, where a real server takes an op's
        // level from its ops list and settings.
        int permission = player == null || ops.contains(player.getUUID()) ? 4 : 0;
        CommandSourceStack source = new CommandSourceStack(server, player, player == null ? server.overworld() : player.serverLevel(), permission,
            message -> out.accept("[" + who + "] " + message.replaceAll("\u00a7.", "")));
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (Exception e) {
            out.accept("[" + who + "] (failure) " + e.getMessage());
        }
    }

    /** The offline UUID of a name, which the server's profile cache learns. */
    private UUID known(String name) {
        // Offline-mode UUIDs only; an online-mode server would look the account up instead.
        UUID uuid = Player.offlineUUID(name);
        server.getProfileCache().put(uuid, name);
        return uuid;
    }

    private ServerLevel level(String[] w, int index) {
        String id = w.length > index ? w[index] : "minecraft:overworld";
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(id)));
        if (level == null) throw new IllegalArgumentException("No dimension " + id);
        return level;
    }

    private static Claim claimAt(ServerLevel level, int x, int z) {
        BlockPos pos = new BlockPos(x, 0, z);
        Claim claim = ClaimStorage.get(level).getClaimAt(pos);
        Claim sub = claim == null ? null : claim.getSubClaim(pos);
        return sub != null ? sub : claim;
    }

    private static int i(String s) { return Integer.parseInt(s); }
}
