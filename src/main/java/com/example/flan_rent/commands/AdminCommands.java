package com.example.flan_rent.commands;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.data.Config;
import com.example.flan_rent.data.PendingPaymentData;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.data.RentalShopDataManager;
import com.example.flan_rent.events.BlueMapEventListener;
import com.example.flan_rent.util.ClaimHelper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import io.github.flemmli97.flan.claim.Claim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operator commands, the shared shop and pending-payment state, its storage, and the bank
 * transfers through the loaded currency mod.
 */
public class AdminCommands {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");

    // Rental shops by plot name
    public static Map<String, RentalShopData> rentalShops = new HashMap<>();
    // Pending payments by renter UUID string
    public static Map<String, List<PendingPaymentData.PendingPaymentEntry>> pendingPayments = new HashMap<>();

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("flanrentadmin")
            .requires(source -> source.hasPermission(2))
            // /flanrentadmin reload
            .then(Commands.literal("reload")
                .executes(AdminCommands::executeReload))
            // /flanrentadmin create <name> <purchasePrice> <rentCost>
            .then(Commands.literal("create")
                .then(Commands.argument("name", StringArgumentType.word())
                    .then(Commands.argument("purchasePrice", StringArgumentType.word())
                        .then(Commands.argument("rentCost", StringArgumentType.word())
                            .executes(AdminCommands::executeCreate)))))
        );
    }

    private static int executeReload(CommandContext<CommandSourceStack> context) {
        Config.loadConfig();
        CurrencyModCompat.resetDetection();
        CurrencyModCompat.detectCurrencyMod();
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aConfig reloaded. Currency mod: " + CurrencyModCompat.getLoadedCurrencyMod()),
            true
        );
        return 1;
    }

    /**
     * Creates an admin-claimed plot: no creator and no target account, so its rent is a money sink.
     */
    private static int executeCreate(CommandContext<CommandSourceStack> context) {
        String shopName = StringArgumentType.getString(context, "name");
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be run by a player!")
            );
            return 0;
        }
        ServerLevel serverLevel = context.getSource().getLevel();

        // Prices are parsed as /flanrent create does without its optional currency type
        String currencyType = null;
        String coinType = null;
        if (CurrencyModCompat.getLoadedCurrencyMod() == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            currencyType = "coins";
            coinType = "lightmanscurrency:gold_coin";
        }
        long purchasePrice;
        long rentCost;
        try {
            purchasePrice = PlayerCommands.parseCurrencyValue(StringArgumentType.getString(context, "purchasePrice"), currencyType);
            rentCost = PlayerCommands.parseCurrencyValue(StringArgumentType.getString(context, "rentCost"), currencyType);
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] Invalid price format: " + e.getMessage())
            );
            return 0;
        }

        BlockPos pos = player.blockPosition();
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, pos);
        if (claim == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You must be in a Flan plot to create a rental plot!")
            );
            return 0;
        }
        if (rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] A plot with the name '" + shopName + "' already exists!")
            );
            return 0;
        }
        for (RentalShopData shop : rentalShops.values()) {
            if (claim.equals(ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition()))) {
                context.getSource().sendFailure(
                    Component.literal("§c[Flan Rent] This Flan plot already has a rental plot!")
                );
                return 0;
            }
        }

        RentalShopData shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost, null, coinType);
        shop.dimension = serverLevel.dimension().location().toString();
        rentalShops.put(shopName, shop);
        saveData(serverLevel);
        BlueMapEventListener.onShopCreated(shop, serverLevel);

        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aSuccessfully created admin rental plot '" + shopName + "'!"),
            true
        );
        return 1;
    }

    public static void loadData(ServerLevel serverLevel) {
        rentalShops = RentalShopDataManager.loadShops();
        pendingPayments = PendingPaymentData.load();
    }

    public static void saveData(ServerLevel serverLevel) {
        RentalShopDataManager.saveShops(new HashMap<>(rentalShops), serverLevel);
        PendingPaymentData.save(pendingPayments);
    }

    /** A copy of the player's pending payments, so callers may re-queue while they walk it. */
    public static List<PendingPaymentData.PendingPaymentEntry> getPendingPayments(UUID playerUUID) {
        return new ArrayList<>(pendingPayments.getOrDefault(playerUUID.toString(), List.of()));
    }

    public static void addPendingPayment(UUID playerUUID, String plotName, long amount) {
        pendingPayments.computeIfAbsent(playerUUID.toString(), k -> new ArrayList<>())
            .add(new PendingPaymentData.PendingPaymentEntry(plotName, amount));
    }

    public static void clearPendingPayments(UUID playerUUID) {
        pendingPayments.remove(playerUUID.toString());
    }

    public static boolean deductFromPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String coinType) {
        return false;
    }

    public static boolean addToPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String coinType) {
        return false;
    }

    public static boolean deductFromTeamBank(MinecraftServer server, long teamID, long amount, String coinType) {
        return false;
    }

    public static boolean addToTeamBank(MinecraftServer server, long teamID, long amount, String coinType) {
        return false;
    }
}
