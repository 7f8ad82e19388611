/*
 * Registers the operator-only /flanrentadmin command tree and holds the plot and pending-payment
 * maps that the rest of the mod reads and changes directly. Creating a plot parses both prices,
 * requires the player to stand in a Flan claim that holds no plot yet, stores the shop, saves both
 * maps and then tells the BlueMap listener. Every money movement passes through the deduct and add
 * methods. These switch on the currency mod that CurrencyModCompat reports, and reach Lightman's
 * Currency through its API and the other mods by reflection. Each transfer reports a failure as
 * false instead of throwing. loadData replaces both maps, so a saveData that runs before it hands
 * the empty initial maps to storage.
 */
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
import io.github.lightman314.lightmanscurrency.api.money.bank.IBankAccount;
import io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;
import io.github.lightman314.lightmanscurrency.api.teams.ITeam;
import io.github.lightman314.lightmanscurrency.api.teams.TeamAPI;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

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

    /**
     * Both subcommands need permission level 2. Each price is taken as one Brigadier word and is
     * parsed only when the command runs, so Brigadier never rejects a price format itself.
     */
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

    /**
     * Reloads the settings, then clears and reruns currency-mod detection. The message names the
     * mod now reported and, with the true flag, is also broadcast to other operators.
     */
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
        // getPlayer gives null for a source that is not a player, such as the console or a command
        // block, and those sources are refused.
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
        // With Lightman's Currency loaded, prices are parsed as "coins" and the plot is tied to
        // the gold coin type. That type holds no "emerald", so getLightmansChain maps it to the
        // "main" chain. With any other mod, both values stay null.
        if (CurrencyModCompat.getLoadedCurrencyMod() == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            currencyType = "coins";
            coinType = "lightmanscurrency:gold_coin";
        }
        long purchasePrice;
        long rentCost;
        // Both prices are parsed before any claim lookup, so a bad price is reported with the
        // parser's own message and nothing is changed.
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
        // The claim under the player's block position decides the plot, and that same position is
        // stored as the shop's position.
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, pos);
        if (claim == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You must be in a Flan plot to create a rental plot!")
            );
            return 0;
        }
        // Plot names are the map keys, so a duplicate name is refused instead of replacing the
        // existing shop.
        if (rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] A plot with the name '" + shopName + "' already exists!")
            );
            return 0;
        }
        // Allows one plot per claim. Each stored shop's position is looked up in this level and
        // compared with the claim, which takes a full pass over all shops.
        for (RentalShopData shop : rentalShops.values()) {
            if (claim.equals(ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition()))) {
                context.getSource().sendFailure(
                    Component.literal("§c[Flan Rent] This Flan plot already has a rental plot!")
                );
                return 0;
            }
        }

        // The creation time is in epoch milliseconds. The null argument is the missing creator
        // that makes this an admin plot.
        RentalShopData shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost, null, coinType);
        // The dimension is kept as its resource-location string. The tick listeners parse it back
        // to find the level, and they read null as the overworld.
        shop.dimension = serverLevel.dimension().location().toString();
        rentalShops.put(shopName, shop);
        // The maps are saved before the marker is created, so the map display follows a state that
        // is already stored.
        saveData(serverLevel);
        BlueMapEventListener.onShopCreated(shop, serverLevel);

        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aSuccessfully created admin rental plot '" + shopName + "'!"),
            true
        );
        return 1;
    }

    /**
     * Both maps are replaced with new instances from storage. A missing or unreadable
     * pending-payments file yields an empty map.
     */
    public static void loadData(ServerLevel serverLevel) {
        rentalShops = RentalShopDataManager.loadShops();
        pendingPayments = PendingPaymentData.load();
    }

    public static void saveData(ServerLevel serverLevel) {
        // Storage receives a new HashMap holding the same entries, while the pending map is passed
        // as it is.
        RentalShopDataManager.saveShops(new HashMap<>(rentalShops), serverLevel);
        PendingPaymentData.save(pendingPayments);
    }

    /** A copy of the player's pending payments, so callers may re-queue while they walk it. */
    public static List<PendingPaymentData.PendingPaymentEntry> getPendingPayments(UUID playerUUID) {
        // A player with no entries gets an empty list.
        return new ArrayList<>(pendingPayments.getOrDefault(playerUUID.toString(), List.of()));
    }

    /**
     * The first entry creates the player's list. Repeated misses for one plot stay separate
     * entries, so two misses of 50 on "shop1" give two entries. Nothing is saved here, so the
     * caller must run saveData for the entries to persist.
     */
    public static void addPendingPayment(UUID playerUUID, String plotName, long amount) {
        pendingPayments.computeIfAbsent(playerUUID.toString(), k -> new ArrayList<>())
            .add(new PendingPaymentData.PendingPaymentEntry(plotName, amount));
    }

    /**
     * Drops all of the player's entries at once. Like adding, this is not saved until saveData
     * runs.
     */
    public static void clearPendingPayments(UUID playerUUID) {
        pendingPayments.remove(playerUUID.toString());
    }

    /**
     * Only Lightman's Currency uses coinType. Numismatics and CobbleDollars receive the negated
     * amount, and the result is false when no supported mod is loaded.
     */
    public static boolean deductFromPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String coinType) {
        return switch (CurrencyModCompat.getLoadedCurrencyMod()) {
            case LIGHTMANS_CURRENCY -> withdrawFromLightmansBank(PlayerBankReference.of(playerUUID).get(), amount, coinType);
            case CREATE_NUMISMATICS -> changeNumismaticsBalance(server, playerUUID, -amount);
            case COBBLEDOLLARS -> changeCobbleDollarsBalance(server, playerUUID, -amount);
            case IMPACTOR -> runImpactorTransaction(playerUUID, "withdraw", amount);
            default -> false;
        };
    }

    /**
     * The positive amount goes to each mod's deposit path. For Lightman's Currency the result is
     * always true, because the deposit is not checked.
     */
    public static boolean addToPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String coinType) {
        return switch (CurrencyModCompat.getLoadedCurrencyMod()) {
            case LIGHTMANS_CURRENCY -> depositToLightmansBank(PlayerBankReference.of(playerUUID).get(), amount, coinType);
            case CREATE_NUMISMATICS -> changeNumismaticsBalance(server, playerUUID, amount);
            case COBBLEDOLLARS -> changeCobbleDollarsBalance(server, playerUUID, amount);
            case IMPACTOR -> runImpactorTransaction(playerUUID, "deposit", amount);
            default -> false;
        };
    }

    /**
     * The result is false unless Lightman's Currency is loaded and the team exists. The
     * short-circuit means the bank is never touched for a null team.
     */
    public static boolean deductFromTeamBank(MinecraftServer server, long teamID, long amount, String coinType) {
        ITeam team = getLightmansTeam(teamID);
        return team != null && withdrawFromLightmansBank(team.getBankAccount(), amount, coinType);
    }

    public static boolean addToTeamBank(MinecraftServer server, long teamID, long amount, String coinType) {
        ITeam team = getLightmansTeam(teamID);
        return team != null && depositToLightmansBank(team.getBankAccount(), amount, coinType);
    }

    /** The player's Lightman's Currency bank balance in the coin type's chain (PlayerCommands' purchase check). */
    static long getLightmansBalance(UUID playerUUID, String coinType) {
        // Reads the whole bank storage's value in the chain that getLightmansChain picks for the
        // coin type, as a core-unit count.
        return PlayerBankReference.of(playerUUID).get().getMoneyStorage().valueOf(getLightmansChain(coinType)).getCoreValue();
    }

    // Team banks exist only in Lightman's Currency
    private static ITeam getLightmansTeam(long teamID) {
        // Returns null under any other currency mod, so TeamAPI is called only while Lightman's
        // Currency is the active mod.
        if (CurrencyModCompat.getLoadedCurrencyMod() != CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            return null;
        }
        return TeamAPI.getApi().GetTeam(false, teamID);
    }

    // Emerald plots are priced in the "emeralds" chain (1 = one emerald), all others in the main coin chain (1 = copper)
    private static String getLightmansChain(String coinType) {
        // The match is a substring test. A null coin type and "lightmanscurrency:gold_coin" both
        // give "main", while any id that holds "emerald" gives "emeralds".
        return coinType != null && coinType.contains("emerald") ? "emeralds" : "main";
    }

    private static boolean withdrawFromLightmansBank(IBankAccount account, long amount, String coinType) {
        // The amount is read in the chain's core units, so 150 in "main" means 150 copper.
        MoneyValue value = CoinValue.fromNumber(getLightmansChain(coinType), amount);
        // withdrawMoney takes what it can, so only withdraw when the whole value is there
        if (!account.getMoneyStorage().containsValue(value)) {
            return false;
        }
        account.withdrawMoney(value);
        return true;
    }

    private static boolean depositToLightmansBank(IBankAccount account, long amount, String coinType) {
        // The deposit's outcome is not checked, so this always reports success.
        account.depositMoney(CoinValue.fromNumber(getLightmansChain(coinType), amount));
        return true;
    }

    /** Deposits a positive change into the player's Numismatics account, or deducts a negative one. */
    private static boolean changeNumismaticsBalance(MinecraftServer server, UUID playerUUID, long change) {
        // Numismatics is reached only by reflection. BankSavedData.load(server) gives the saved
        // bank data, and its getAccounts map is looked up by the player's UUID.
        try {
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");
            Object bankSavedDataInstance = bankSavedDataClass.getMethod("load", MinecraftServer.class).invoke(null, server);
            Object account = ((Map<?, ?>) bankSavedDataClass.getMethod("getAccounts").invoke(bankSavedDataInstance)).get(playerUUID);
            if (account == null) {
                LOGGER.warn("Player {} has no bank account", playerUUID);
                return false;
            }
            // A negative change calls deduct with its magnitude, so -250 becomes deduct(250), and
            // deduct's boolean decides the result. A zero change goes through deposit(0).
            if (change < 0) {
                if (!(boolean) bankAccountClass.getMethod("deduct", int.class).invoke(account, (int) -change)) {
                    return false;
                }
            } else {
                bankAccountClass.getMethod("deposit", int.class).invoke(account, (int) change);
            }
            // Mark as dirty to ensure persistence
            bankSavedDataClass.getMethod("setDirty").invoke(bankSavedDataInstance);
            return true;
        } catch (Exception e) {
            // Any reflective or casting failure is logged and reported as false, so callers never
            // see an exception.
            LOGGER.error("Error changing Numismatics balance of player {}: {}", playerUUID, e.getMessage());
            return false;
        }
    }

    /** CobbleDollars keeps the balance on the player, so an offline player can be neither charged nor paid. */
    private static boolean changeCobbleDollarsBalance(MinecraftServer server, UUID playerUUID, long change) {
        // getPlayer returns null for a player who is not online.
        ServerPlayer player = server.getPlayerList().getPlayer(playerUUID);
        if (player == null) {
            LOGGER.warn("Player {} is offline, their CobbleDollars can't be reached", playerUUID);
            return false;
        }
        try {
            Class<?> cdPlayerInterface = Class.forName("fr.harmex.cobbledollars.common.utils.CobbleDollarsPlayer");
            BigInteger balance = (BigInteger) cdPlayerInterface.getMethod("cobbleDollars$getCobbleDollars").invoke(player);
            // Computes the new balance before anything is written. A balance of 100 with a change
            // of -150 gives -50, which is refused, and the balance stays unchanged.
            BigInteger newBalance = balance.add(BigInteger.valueOf(change));
            if (newBalance.signum() < 0) {
                return false; // Not enough balance
            }
            // The balance is set first and the account update runs after it, so the update carries
            // the new value.
            cdPlayerInterface.getMethod("cobbleDollars$setCobbleDollars", BigInteger.class).invoke(player, newBalance);
            // Trigger update packet through the Kotlin extension function
            Class.forName("fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt")
                .getMethod("updateCobbleDollarsAccount", ServerPlayer.class).invoke(null, player);
            return true;
        } catch (Exception e) {
            LOGGER.error("Error changing CobbleDollars of player {}: {}", playerUUID, e.getMessage());
            return false;
        }
    }

    /** Runs withdraw or deposit on the player's Impactor account in the primary currency; amounts are cents. */
    private static boolean runImpactorTransaction(UUID playerUUID, String transactionMethod, long cents) {
        try {
            // The Impactor API is loaded through the thread's context class loader. The chain runs
            // instance(), then currencies().primary(), then account(currency, uuid).
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            Class<?> economyServiceClass = contextLoader.loadClass("net.impactdev.impactor.api.economy.EconomyService");
            Class<?> currencyClass = contextLoader.loadClass("net.impactdev.impactor.api.economy.currency.Currency");
            Object economyService = economyServiceClass.getMethod("instance").invoke(null);
            Object currencyProvider = economyService.getClass().getMethod("currencies").invoke(economyService);
            Object currency = currencyProvider.getClass().getMethod("primary").invoke(currencyProvider);
            Object account = ((CompletableFuture<?>) economyServiceClass.getMethod("account", currencyClass, UUID.class)
                .invoke(economyService, currency, playerUUID)).join();
            // The scale of 2 turns cents into currency units, so 1250 becomes 12.50.
            Object transaction = account.getClass().getMethod(transactionMethod, BigDecimal.class).invoke(account, BigDecimal.valueOf(cents, 2));
            // The transaction's own successful() flag is the result, so a refused withdrawal
            // returns false without an exception.
            return (boolean) transaction.getClass().getMethod("successful").invoke(transaction);
        } catch (Exception e) {
            LOGGER.error("Error running Impactor {} for player {}: {}", transactionMethod, playerUUID, e.getMessage());
            return false;
        }
    }
}
