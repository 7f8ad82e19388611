/*
 * Registers the /flanrent player commands and implements each one against the rental map shared
 * through AdminCommands.rentalShops, where each shop is keyed by its name. Most handlers follow
 * one path. They require a player and a ServerLevel, resolve the Flan claim at the player's block
 * position, and scan every shop for one whose stored position resolves to that same claim. They
 * then check the caller's ownership or renter status, change the shop, call AdminCommands.saveData
 * and, where the plot's map state changes, a BlueMapEventListener hook. Money handling branches on
 * CurrencyModCompat.getLoadedCurrencyMod(): prices are parsed into base units (copper coins,
 * emeralds, spurs, CobbleDollars or cents), balances are read and debited through reflection or
 * AdminCommands helpers, and display helpers turn base units back into text. Handlers return 1 on
 * success and 0 after sending a failure message.
 */
package com.example.flan_rent.commands;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.data.RentTransaction;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.events.BlueMapEventListener;
import com.example.flan_rent.util.ClaimHelper;
import com.example.flan_rent.util.LightmansCurrencyTeamBankHelper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.github.flemmli97.flan.claim.Claim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerCommands {
    /**
     * Only the bank-debit code writes to this logger, under the "flan_rent" name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");

    /**
     * Registers all player-level commands
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Base create subcommand: /flanrent create <name> <purchasePrice> <rentCost>
        LiteralArgumentBuilder<CommandSourceStack> baseCreateCommand = 
            Commands.literal("create")
                .then(Commands.argument("name", StringArgumentType.word())
                    .then(Commands.argument("purchasePrice", StringArgumentType.word())
                        .then(Commands.argument("rentCost", StringArgumentType.word())
                            .executes(PlayerCommands::executeCreate))));
        
        // Variant with the optional currencyType argument (suggestions only for Lightman's Currency)
        baseCreateCommand = baseCreateCommand
            .then(Commands.argument("name", StringArgumentType.word())
                .then(Commands.argument("purchasePrice", StringArgumentType.word())
                    .then(Commands.argument("rentCost", StringArgumentType.word())
                        .then(Commands.argument("currencyType", StringArgumentType.word())
                            .suggests((context, builder) -> {
                                // Suggestions are offered only while Lightman's Currency is the
                                // loaded mod. Under any other mod the builder comes back empty,
                                // but a typed fourth word is still accepted by the grammar and
                                // then ignored by executeCreate, which never reads currencyType
                                // outside the Lightman's branch.
                                if (CurrencyModCompat.getLoadedCurrencyMod() == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                                    builder.suggest("coins");
                                    builder.suggest("emeralds");
                                }
                                // buildFuture completes at once with whatever was suggested above,
                                // which may be nothing.
                                return builder.buildFuture();
                            })
                            .executes(PlayerCommands::executeCreate)))));
        
        // By the time this root is registered, baseCreateCommand holds both chains. Brigadier
        // merges child nodes that share a name, so the second name/purchasePrice/rentCost chain
        // folds into the first. The rentCost node therefore both executes on its own and accepts a
        // trailing currencyType, and both endings run executeCreate.
        dispatcher.register(Commands.literal("flanrent")
            // /flanrent create <name> <purchasePrice> <rentCost> [currencyType]
            .then(baseCreateCommand)
            // /flanrent info
            .then(Commands.literal("info")
                .executes(PlayerCommands::executeInfo))
            // /flanrent claim
            .then(Commands.literal("claim")
                .executes(PlayerCommands::executeClaim))
            // /flanrent unclaim
            .then(Commands.literal("unclaim")
                .executes(PlayerCommands::executeUnclaim))
            // /flanrent myplots
            .then(Commands.literal("myplots")
                .executes(PlayerCommands::executeMyPlots))
            // /flanrent myrentals
            .then(Commands.literal("myrentals")
                .executes(PlayerCommands::executeMyRentals))
            // /flanrent history
            .then(Commands.literal("history")
                .executes(PlayerCommands::executeHistory))
            // /flanrent setbank <bankName>
            .then(Commands.literal("setbank")
                .then(Commands.argument("bankName", StringArgumentType.greedyString())
                    .executes(PlayerCommands::executeSetBank)))
            // /flanrent setdefaultbank <bankName>
            .then(Commands.literal("setdefaultbank")
                .then(Commands.argument("bankName", StringArgumentType.greedyString())
                    .executes(PlayerCommands::executeSetDefaultBank)))
            // /flanrent delete
            .then(Commands.literal("delete")
                .executes(PlayerCommands::executeDelete))
        );
    }

    
    /**
     * Parse currency value string based on the currency mod and type.
     * 
     * For Lightman's Currency with coins: Examples: 5g (5 gold), 1d (1 diamond), 100n (100 netherite), 69420c (69420 copper)
     * For Lightman's Currency with emeralds: Examples: 1000 (1000 emeralds), 50 (50 emeralds)
     * For Create Numismatics/CobbleDollars: Examples: 500 (500 spurs), plain numbers only
     * For Impactor/Dollars: Examples: 100 ($100.00 = 10000 cents), 9.99 (999 cents = $9.99)
     * 
     * @param input The currency string (e.g., "5g", "1d", "100n", "1000", "500")
     * @param currencyType The type of currency ("coins" or "emeralds") or null for Numismatics/CobbleDollars/Impactor
     * @return The value in base units (copper coins for Lightman's coins, whole spurs for Numismatics, cents for Impactor)
     * @throws NumberFormatException if format is invalid
     */
    static long parseCurrencyValue(String input, String currencyType) throws NumberFormatException {
        // Only null and the zero-length string are rejected here. A string of spaces passes this
        // check, is trimmed to empty below and then fails in whichever parser its branch uses.
        if (input == null || input.isEmpty()) {
            throw new NumberFormatException("Input cannot be null or empty");
        }
        
        // Lower-casing makes coin suffixes case-insensitive, so "5G" reads as 5 gold coins.
        // Trimming happens before the minus check, so " -5" is caught as negative too.
        input = input.trim().toLowerCase();
        // A leading minus is refused once for every branch, so the parsers below only deal with
        // unsigned text.
        if (input.startsWith("-")) {
            throw new NumberFormatException("Currency amount cannot be negative");
        }
        
        // For emeralds (Lightman's Currency), just parse as plain number
        if ("emeralds".equalsIgnoreCase(currencyType)) {
            // Emerald prices are whole counts with no suffix. "1000" returns 1000, while "10g"
            // fails Long.parseLong and is rethrown with the no-denominations hint.
            try {
                return Long.parseLong(input);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Emeralds do not have denominations. Use plain numbers only (e.g., '1000' for 1000 emeralds)");
            }
        }
        
        // If currencyType is null, we're using Create Numismatics, CobbleDollars or Impactor
        if (currencyType == null) {
            // A null currencyType means the shop does not use Lightman's Currency, so the loaded
            // mod decides between cents (Impactor) and whole units (everything else).
            CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
            if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
                // Input is in dollars and converted to cents: 100 = $100.00, 9.99 = $9.99.
                try {
                    // BigDecimal keeps the typed scale, which the checks below rely on: "100" has
                    // scale 0, "9.99" has scale 2, and "9.999" has scale 3 and is refused.
                    java.math.BigDecimal decimalAmount = new java.math.BigDecimal(input);
                    if (decimalAmount.signum() < 0) {
                        throw new NumberFormatException("Currency amount cannot be negative");
                    }
                    if (decimalAmount.scale() > 2) {
                        throw new NumberFormatException("Impactor prices support at most 2 decimal places (e.g., '9.99')");
                    }
                    // Moving the point two places turns dollars into cents, so "9.99" becomes 999
                    // and "100" becomes 10000. Because plain decimal input already has at most two
                    // places, the HALF_UP step does not change its value.
                    return decimalAmount.movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).longValue();
                } catch (NumberFormatException e) {
                    // The negative and precision messages above are rethrown unchanged. So is
                    // BigDecimal's own NumberFormatException for text that is not a number. Only
                    // other exception types get the generic Impactor hint.
                    throw e;
                } catch (Exception e) {
                    throw new NumberFormatException("Use money format for Impactor (e.g., '100' for $100.00, '9.99' for $9.99)");
                }
            }

            // Create Numismatics and CobbleDollars use plain numbers (no denominations)
            try {
                // Numismatics and CobbleDollars prices are plain whole numbers. "500" returns 500,
                // and anything Long.parseLong rejects, such as "5g" or "1.5", gets the
                // plain-number hint.
                return Long.parseLong(input);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("For Create Numismatics/CobbleDollars, use plain numbers only (e.g., '500' for 500 spurs)");
            }
        }
        
        // For coins (Lightman's Currency), parse with denominations
        if ("coins".equalsIgnoreCase(currencyType)) {
            // Require denomination suffix
            if (input.length() < 2) {
                // A single character cannot be both a count and a suffix, so "5" and "g" are both
                // rejected here before any parsing.
                throw new NumberFormatException(
                    "Coin denomination is required! Use format like '5g' for 5 gold coins, '1d' for 1 diamond coin, etc. " +
                    "Valid denominations: c (copper), i (iron), g (gold), e (emerald), d (diamond), n (netherite)"
                );
            }
            
            // The last character is the denomination and everything before it is the count, so
            // "100n" splits into 'n' and "100".
            char coinType = input.charAt(input.length() - 1);
            String numberPart = input.substring(0, input.length() - 1).trim();
            
            long amount;
            try {
                // The trim lets "5 g" parse. The word argument used by /flanrent create stops at
                // spaces, though, so that form only arrives through other callers.
                amount = Long.parseLong(numberPart);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Invalid number in currency value: " + numberPart);
            }
            
            if (amount < 0) {
                throw new NumberFormatException("Currency amount cannot be negative");
            }
            
            // Multiplier for each coin type (all relative to copper)
            long coinMultiplier = switch (coinType) {
                // Each coin is worth ten of the one below it, and values are counted in copper.
                // For example, 5g gives 5 * 100 = 500 and 1d gives 10000.
                case 'c' -> 1L;      // copper (base unit)
                case 'i' -> 10L;     // iron
                case 'g' -> 100L;    // gold
                case 'e' -> 1000L;   // emerald
                case 'd' -> 10000L;  // diamond
                case 'n' -> 100000L; // netherite
                // Any other final character fails here, including a digit as in "50". This is what
                // makes a suffix mandatory for coin prices.
                default -> throw new NumberFormatException("Unknown coin type '" + coinType + "'. Use: c (copper), i (iron), g (gold), e (emerald), d (diamond), or n (netherite)");
            };
            
            // The product is the stored base-unit value: "69420c" stays 69420 and "3e" becomes
            // 3000.
            return amount * coinMultiplier;
        }
        
        // Reached only when currencyType is non-null but neither "emeralds" nor "coins" in any
        // letter case, for example "gems".
        throw new NumberFormatException("Invalid currency type");
    }
    
    /**
     * Format currency value back to a human-readable string with the correct currency mod features.
     * 
     * For Lightman's Currency coins: breaks down the coin value into denominations (e.g., 1111 = 1 emerald + 1 gold + 1 iron + 1 copper)
     * For Create Numismatics: returns plain spur count
     * For CobbleDollars: returns plain CobbleDollar count
     * For Impactor/Dollars: returns centesimal Impactor money text (e.g., 999 = $9.99)
     * 
     * @param value The value in base units (copper coins for Lightman's, whole spurs for Numismatics, cents for Impactor)
     * @param currencyType The currency type: "emeralds", "coins", or null for Numismatics/CobbleDollars/Impactor
     * @return Formatted string representation
     */
    private static String formatCurrencyDisplay(long value, String currencyType) {
        // The null branch mirrors parseCurrencyValue: the loaded mod picks the unit. Exactly 1 is
        // singular ("1 Spur"), while 0 and every other value take the plural ("0 Spurs").
        if (currencyType == null) {
            // Create Numismatics / Impactor / CobbleDollars - just display the number
            CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
            if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
                return value + " CobbleDollar" + (value != 1 ? "s" : "");
            } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
                // Impactor values are cents, so 999 prints as $9.99.
                return formatImpactorMoney(value);
            }
            return value + " Spur" + (value != 1 ? "s" : "");
        }
        
        // Emeralds - just display the number
        if ("emeralds".equalsIgnoreCase(currencyType)) {
            // Emerald counts are shown as they are, for example "1 Emerald" or "250 Emeralds". Any
            // other non-null type falls through to the coin breakdown, not only "coins".
            return value + " Emerald" + (value != 1 ? "s" : "");
        }
        
        // For coins, break down into denominations
        if (value == 0) {
            // Zero needs its own text because the loop below appends nothing for it and would
            // return an empty string.
            return "0 Copper Coins";
        }
        
        StringBuilder result = new StringBuilder();
        long remaining = value;
        
        // Define denominations in descending order of value
        long[] denomValues = {100000L, 10000L, 1000L, 100L, 10L, 1L}; // n, d, e, g, i, c
        // The two arrays are parallel: index i in denomValues pairs with index i here. Both run
        // from largest to smallest, matching the multipliers in parseCurrencyValue.
        String[] denomNames = {"Netherite Coin", "Diamond Coin", "Emerald Coin", "Gold Coin", "Iron Coin", "Copper Coin"};
        
        boolean first = true;
        // Greedy breakdown from the largest coin down. For 1111, the emerald step gives 1 Emerald
        // Coin and leaves 111, then gold, iron and copper each give 1, joined with " + ".
        // Denominations with a zero count are skipped, so 250100 gives "2 Netherite Coins + 5
        // Diamond Coins + 1 Gold Coin".
        for (int i = 0; i < denomValues.length; i++) {
            if (remaining >= denomValues[i]) {
                long amount = remaining / denomValues[i];
                remaining = remaining % denomValues[i];
                
                if (!first) {
                    result.append(" + ");
                }
                
                result.append(amount).append(" ").append(denomNames[i]);
                // An 's' is added for any count other than one, as in "2 Netherite Coins" but "1
                // Diamond Coin".
                if (amount != 1) {
                    result.append("s");
                }
                first = false;
            }
        }
        
        return result.toString();
    }
    
    /**
     * Handles /flanrent create. It validates the caller and both prices, requires the caller to
     * own the main claim at their position, allows one rental per claim and a single hierarchy
     * level per main claim, and then builds a player-created RentalShopData. It then picks the
     * payout account, stores the shop under its name, saves, and adds a map marker. Every check
     * runs before the shop map is touched, so a failure leaves no partial shop.
     */
    private static int executeCreate(CommandContext<CommandSourceStack> context) {
        String shopName = StringArgumentType.getString(context, "name");
        String purchasePriceStr = StringArgumentType.getString(context, "purchasePrice");
        String rentCostStr = StringArgumentType.getString(context, "rentCost");
        // getPlayer returns null when the source is not a player, such as the server console, and
        // the check below turns that into a failure.
        ServerPlayer player = context.getSource().getPlayer();
        
        if (player == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be run by a player!")
            );
            return 0;
        }

        // The level is narrowed to ServerLevel because claim lookups, saving and markers all take
        // one. A null result stops the command.
        var serverLevel = context.getSource().getLevel() instanceof net.minecraft.server.level.ServerLevel
                ? (net.minecraft.server.level.ServerLevel) context.getSource().getLevel()
                : null;
        
        if (serverLevel == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be used on a server!")
            );
            return 0;
        }
        
        // Parse currency type if Lightman's Currency
        String currencyType = null;
        // coinType stays null unless Lightman's Currency is loaded. Whether it is null later
        // decides which RentalShopData constructor is used, and when set it is passed to the
        // seven-argument constructor.
        String coinType = null;
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Currency type is optional - default is "coins" if not specified
            try {
                // getString throws IllegalArgumentException when the command was typed without the
                // optional fourth word, because that argument is then absent from the parsed
                // context. The catch below treats this as the coins default.
                String currencyChoice = StringArgumentType.getString(context, "currencyType");
                if (currencyChoice == null || currencyChoice.isEmpty()) {
                    currencyChoice = "coins"; // Default to coins
                }
                
                // The accepted word fixes both the parse mode for the prices and the coin item id
                // stored with the shop. Any other word is refused before the prices are parsed.
                if (currencyChoice.equalsIgnoreCase("coins")) {
                    currencyType = "coins";
                    coinType = "lightmanscurrency:gold_coin";
                } else if (currencyChoice.equalsIgnoreCase("emeralds")) {
                    currencyType = "emeralds";
                    coinType = "lightmanscurrency:emerald_coin";
                } else {
                    context.getSource().sendFailure(
                        Component.literal("§c[Flan Rent] Invalid currency type! Use: coins or emeralds")
                    );
                    return 0;
                }
            } catch (IllegalArgumentException e) {
                // No currency type provided - default to coins
                currencyType = "coins";
                coinType = "lightmanscurrency:gold_coin";
            }
        }
        
        // Parse currency values
        long purchasePrice;
        long rentCost;
        
        try {
            // Both prices use the same currencyType, so a coins shop needs suffixes on both, for
            // example "5g" and "50c", which become 500 and 50 copper.
            purchasePrice = parseCurrencyValue(purchasePriceStr, currencyType);
            rentCost = parseCurrencyValue(rentCostStr, currencyType);
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] Invalid price format: " + e.getMessage())
            );
            return 0;
        }
        
        // Get the player's Flan claim
        BlockPos pos = player.blockPosition();
        // Ownership is checked on the main claim even when the player stands inside a subclaim, so
        // only the owner of the surrounding claim can create rentals anywhere within it.
        Claim claim = ClaimHelper.getMainClaim(serverLevel, pos);
        
        if (claim == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You must be in a Flan plot to create a rental plot!")
            );
            return 0;
        }
        
        // Check if the player owns this specific claim
        UUID playerUUID = player.getUUID();
        UUID claimOwner = claim.getOwner();
        
        // A claim with no owner (getOwner returns null) is refused the same way as one owned by
        // someone else.
        if (claimOwner == null || !claimOwner.equals(playerUUID)) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You must own this Flan plot to create a rental plot!")
            );
            return 0;
        }
        
        // VALIDATION: All shops in the same main claim must have the same hierarchy level
        // Check if the player's claim has any existing shops
        Claim claimAtPlayerPos = ClaimHelper.getClaimOrSubclaim(serverLevel, pos);
        // creatingSubclaim is true when the most specific claim at the player's position differs
        // from its main claim, which means the player stands inside a subclaim.
        boolean creatingSubclaim = !claimAtPlayerPos.equals(claim);
        
        // Check existing shops in this main claim
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // For each existing shop, the claim at its stored position and that claim's main claim
            // are resolved again in the current level. Only shops whose main claim is this one
            // take part in the check.
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (shopClaim != null) {
                Claim mainClaimOfShop = ClaimHelper.getMainClaim(serverLevel, shop.getPosition());
                if (mainClaimOfShop != null && mainClaimOfShop.equals(claim)) {
                    // This shop is in the same main claim
                    boolean shopIsSubclaim = !shopClaim.equals(claim);
                    
                    // Enforce consistency: all shops must be at the same hierarchy level
                    if (creatingSubclaim != shopIsSubclaim) {
                        // Mixing is refused in both directions: a main-claim rental blocks new
                        // subclaim rentals in the same claim, and any subclaim rental blocks a new
                        // main-claim rental.
                        context.getSource().sendFailure(
                            Component.literal("§c[Flan Rent] You cannot mix rental plots at different hierarchy levels! " +
                                "Either all rentals must be in the main claim, or all in subclaims.")
                        );
                        return 0;
                    }
                }
            }
        }
        
        // Check if a shop with this name already exists
        if (AdminCommands.rentalShops.containsKey(shopName)) {
            // Names are the map keys, so a second shop with an existing name is refused here
            // instead of overwriting the first when it is put below.
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] A plot with the name '" + shopName + "' already exists!")
            );
            return 0;
        }
        
        // Check if this Flan plot already has a rental plot
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Comparing against claimAtPlayerPos rather than the main claim lets each subclaim of
            // one main claim hold its own rental. A main-claim rental still allows only one per
            // claim.
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            if (shopClaim != null && shopClaim.equals(claimAtPlayerPos)) {
                context.getSource().sendFailure(
                    Component.literal("§c[Flan Rent] This Flan plot already has a rental plot!")
                );
                return 0;
            }
        }
        
        // Create the rental shop for this Flan plot
        RentalShopData shop;
        if (coinType != null) {
            // Lightman's shops pass their coin item id to the longer constructor, while other mods
            // use the five-argument one. Both take the creation time from
            // System.currentTimeMillis.
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost, null, coinType);
        } else {
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost);
        }
        // The dimension id string, such as "minecraft:overworld", is taken from the level the
        // command ran in and set after construction.
        shop.dimension = serverLevel.dimension().location().toString();
        shop.setAdminClaimed(false); // Mark as player-created
        shop.setShopCreator(playerUUID); // Set the player as the shop creator
        
        // Set default bank account if one is configured
        String defaultBank = com.example.flan_rent.data.PlayerDefaultBankManager.getDefaultBank(playerUUID);
        // A stored default bank applies only under Lightman's Currency and is resolved by name
        // again at this point. A name that no longer resolves, or a missing server, falls back to
        // the creator's own account.
        if (defaultBank != null && currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            MinecraftServer server = context.getSource().getServer();
            if (server != null) {
                LightmansCurrencyTeamBankHelper.BankAccount bankAccount = LightmansCurrencyTeamBankHelper.lookupBankAccount(defaultBank, server);
                if (bankAccount != null) {
                    if (bankAccount.type == LightmansCurrencyTeamBankHelper.BankAccount.Type.TEAM) {
                        long teamID = (Long) bankAccount.value;
                        // A team account gets a name-based UUID built from "team:" plus the team
                        // id, so one team always maps to the same UUID, as /flanrent setbank also
                        // stores. The numeric id is kept alongside it.
                        shop.setTargetBankAccount(UUID.nameUUIDFromBytes(("team:" + teamID).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                        shop.lightmansCurrencyTeamID = teamID;
                    } else {
                        shop.setTargetBankAccount((UUID) bankAccount.value);
                        // A player account's UUID is used directly. -1 marks the shop as having no
                        // team payout; executeClaim and formatBankAccountDisplay test for that
                        // with >= 0.
                        shop.lightmansCurrencyTeamID = -1L;
                    }
                } else {
                    // Fallback to player if default bank invalid
                    shop.setTargetBankAccount(playerUUID);
                    shop.lightmansCurrencyTeamID = -1L;
                }
            } else {
                shop.setTargetBankAccount(playerUUID);
                shop.lightmansCurrencyTeamID = -1L;
            }
        } else {
            // Default to player's bank account
            shop.setTargetBankAccount(playerUUID);
            shop.lightmansCurrencyTeamID = -1L;
        }
        
        // The shop enters the shared map only after every check has passed, and it is saved right
        // away.
        AdminCommands.rentalShops.put(shopName, shop);
        
        // Save data. This command can only run on ServerLevel.
        AdminCommands.saveData(serverLevel);
        
        // Create BlueMap marker for this rental shop
        BlueMapEventListener.onShopCreated(shop, serverLevel);
        
        // Lambdas passed to sendSuccess need effectively final captures, and currencyType is
        // reassigned above, so a final copy is taken.
        final String currencyTypeFinal = currencyType;
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aSuccessfully created rental plot '" + shopName + "'!"),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aRent will be collected to your account."),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §7Location: §f" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()),
            false
        );
        // Each price is shown twice: first the raw stored base units, then the readable form, for
        // example "500 (5 Gold Coins)".
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §7Purchase Price: §e" + purchasePrice + " §f(" + formatCurrencyDisplay(purchasePrice, currencyTypeFinal) + ")"),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §7Rent Cost: §e" + rentCost + " §f(" + formatCurrencyDisplay(rentCost, currencyTypeFinal) + ")"),
            false
        );
        
        return 1;
    }
    
    /**
     * Handles /flanrent info. It finds the rental tied to the most specific claim at the player's
     * position and prints its details, bank routing and, for rented plots, payment status. It only
     * reads data and never saves.
     */
    private static int executeInfo(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        
        if (player == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be run by a player!")
            );
            return 0;
        }
        
        var serverLevel = context.getSource().getLevel() instanceof net.minecraft.server.level.ServerLevel
                ? (net.minecraft.server.level.ServerLevel) context.getSource().getLevel()
                : null;
        
        if (serverLevel == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be used on a server!")
            );
            return 0;
        }
        
        // Get the player's current position and Flan claim
        BlockPos playerPos = player.blockPosition();
        // Unlike create, this lookup uses the most specific claim, so standing in a subclaim finds
        // that subclaim's rental, not one belonging to its parent.
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
        
        if (claim == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You are not in a Flan plot!")
            );
            return 0;
        }
        
        // Find the rental plot associated with this Flan plot/subclaim
        RentalShopData shop = null;
        
        // Linear scan over every shop, resolving each stored position to a claim. The first shop
        // whose claim equals the player's is used, which is why create allows at most one rental
        // per claim.
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }
        
        if (shop == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] There is no rental plot in this location!")
            );
            return 0;
        }
        
        // Display rental info
        String plotOwnerName = claim.getOwner() != null ? claim.getOwner().toString() : "Admin Claim";
        // The owner line above shows the claim owner's raw UUID text, or "Admin Claim" when the
        // claim has no owner; no name lookup is done.
        String formattedDate = shop.getFormattedCreatedDate();
        
        // Shops flagged as admin-claimed are labelled in red, and player-created ones, which
        // create marks false, in green.
        String shopType = shop.isAdminClaimed ? "§cAdmin-Claimed" : "§aPlayer-Owned";
        
        // The shop variable was reassigned in the search loop, so this final copy is what the
        // lambdas below capture.
        RentalShopData finalShop = shop;
        // The claim type is computed from the shop's stored position, not from where the player is
        // standing.
        String claimType = ClaimHelper.isInSubclaim(serverLevel, finalShop.getPosition()) ? "§bSubclaim" : "§dMain Claim";
        
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §6--- Rental Plot Info ---"),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§7Name: §f" + finalShop.name),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§7Type: " + shopType),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§7Claim Type: " + claimType),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§7Location: §f" + finalShop.posX + ", " + finalShop.posY + ", " + finalShop.posZ),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§7Owner: §f" + plotOwnerName),
            false
        );
        if (finalShop.renterName != null) {
            context.getSource().sendSuccess(
                () -> Component.literal("§7Renter: §f" + finalShop.renterName),
                false
            );
        } else {
            context.getSource().sendSuccess(
                () -> Component.literal("§7Renter: §fNone"),
                false
            );
        }
        
        // Prices go through formatShopPriceDisplay, which decides the format from the shop's
        // stored coin type and the currently loaded mod.
        context.getSource().sendSuccess(
            () -> Component.literal("§7Purchase Price: §e" + formatShopPriceDisplay(finalShop.purchasePrice, finalShop) + " §f"),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§7Rent Cost: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"),
            false
        );
        
        context.getSource().sendSuccess(
            () -> Component.literal("§7Created: §f" + formattedDate),
            false
        );
        
        // Show bank accounts
        MinecraftServer server = context.getSource().getServer();
        context.getSource().sendSuccess(
            () -> Component.literal("§6--- Bank Accounts ---"),
            false
        );
        // The landlord line tries a team id first, then the target account, then the creator, as
        // formatBankAccountDisplay does.
        context.getSource().sendSuccess(
            () -> Component.literal("§7Landlord's Bank: " + formatBankAccountDisplay(finalShop, server)),
            false
        );
        
        if (finalShop.renterName != null) {
            context.getSource().sendSuccess(
                () -> Component.literal("§7Renter's Bank: §a[Player] " + finalShop.renterName),
                false
            );
        }
        
        // Show rent payment information if plot is rented
        if (finalShop.renterName != null) {
            // The payment section appears only while renterName is set. The due dates and the
            // missed count come from RentalShopData.
            context.getSource().sendSuccess(
                () -> Component.literal("§6--- Rent Payment Info ---"),
                false
            );
            
            context.getSource().sendSuccess(
                () -> Component.literal("§7Rent Due Amount: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"),
                false
            );
            
            context.getSource().sendSuccess(
                () -> Component.literal("§7Last Payment: §f" + finalShop.getFormattedLastRentPaymentDate()),
                false
            );
            
            context.getSource().sendSuccess(
                () -> Component.literal("§7Next Due Date: §f" + finalShop.getFormattedNextRentDueDate()),
                false
            );
            
            if (finalShop.isBehindOnPayments()) {
                context.getSource().sendSuccess(
                    () -> Component.literal("§c§lBehind on Payments: Yes - " + finalShop.getMissedRentCount() + " missed rent(s)"),
                    false
                );
            } else {
                context.getSource().sendSuccess(
                    () -> Component.literal("§a§lBehind on Payments: No"),
                    false
                );
            }
        }
        

        return 1;
    }
    
    /**
     * Handles /flanrent claim, which lets a player rent the vacant rental at their position by
     * paying its purchase price. All checks and the debit happen before any state changes. The
     * landlord is credited only after a successful debit, and the renter, transaction record and
     * Co-Owner group are set before saving.
     */
    private static int executeClaim(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        
        if (player == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be run by a player!")
            );
            return 0;
        }
        
        var serverLevel = context.getSource().getLevel() instanceof net.minecraft.server.level.ServerLevel
                ? (net.minecraft.server.level.ServerLevel) context.getSource().getLevel()
                : null;
        
        if (serverLevel == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be used on a server!")
            );
            return 0;
        }
        
        // Get the player's current position and Flan claim
        BlockPos playerPos = player.blockPosition();
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
        
        if (claim == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You are not in a Flan plot!")
            );
            return 0;
        }
        
        // Find the rental plot associated with this Flan plot/subclaim
        RentalShopData shop = null;
        
        // Same claim-to-shop scan as info, with the null check and the match written as nested
        // ifs.
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null) {
                if (shopClaim.equals(claim)) {
                    shop = s;
                    break;
                }
            }
        }
        
        if (shop == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] There is no rental plot in this location!")
            );
            return 0;
        }
        
        // Check if plot is already claimed
        if (shop.renterUUID != null) {
            // A set renterUUID means the plot is already taken, and the message names the current
            // renter.
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This plot has already been claimed by " + shop.renterName + "!")
            );
            return 0;
        }
        
        // Check if player is trying to claim their own plot
        UUID playerUUID = player.getUUID();
        UUID claimOwner = claim.getOwner();
        // This blocks renting your own claim. A claim with no owner passes the check, so anyone
        // may rent it.
        if (claimOwner != null && claimOwner.equals(playerUUID)) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You cannot claim your own plot!")
            );
            return 0;
        }
        
        // Check if player has enough balance
        long playerBalance = getPlayerBalance(player, shop.lightmansCoinType);
        // Balance and price are both in the loaded mod's base units. For example, under Impactor a
        // price of 999 needs a balance of at least 999 cents ($9.99).
        if (playerBalance < shop.purchasePrice) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You don't have enough " + getCurrencyUnitName() + "! Required: " + formatShopPriceDisplay(shop.purchasePrice, shop) + ", You have: " + formatShopPriceDisplay(playerBalance, shop))
            );
            return 0;
        }
        
        // Deduct the purchase price from player's balance
        if (!deductFromPlayerBank(player, shop.purchasePrice, shop.lightmansCoinType)) {
            // Reached when the debit itself reports failure after the balance check passed. No
            // shop state has been changed at this point.
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] Failed to deduct purchase price from your bank. Please try again.")
            );
            return 0;
        }
        
        // The purchase price goes to the landlord's bank, as the rent does; admin plots are money sinks
        MinecraftServer server = context.getSource().getServer();
        // A team payout is used when a team id is set; otherwise the target account is credited.
        // Admin-claimed shops skip both, so their purchase money is only taken from the renter.
        if (!shop.isAdminClaimed && shop.lightmansCurrencyTeamID >= 0) {
            AdminCommands.addToTeamBank(server, shop.lightmansCurrencyTeamID, shop.purchasePrice, shop.lightmansCoinType);
        } else if (!shop.isAdminClaimed && shop.getTargetBankAccountUUID() != null) {
            AdminCommands.addToPlayerBank(server, shop.getTargetBankAccountUUID(), shop.purchasePrice, shop.lightmansCoinType);
        }

        // Set the renter
        shop.setRenter(playerUUID, player.getName().getString());

        // The currency label stored with the transaction ("coins", "emeralds", "spurs",
        // "cobbledollars" or "dollars") is what /flanrent history later uses to format the amount.
        String currency = getCurrencyType(shop.lightmansCoinType);
        shop.recordTransaction(playerUUID, player.getName().getString(), shop.purchasePrice, "PURCHASE", currency);

        // Puts the renter into the "Co-Owner" permission group of the claim at their position;
        // unclaim later sets the group to null.
        claim.setPlayerGroup(playerUUID, "Co-Owner", false);
        
        // Save data. This command can only run on ServerLevel.
        AdminCommands.saveData(serverLevel);
        
        // Update BlueMap marker
        BlueMapEventListener.onShopStatusChanged(shop, serverLevel);
        
        // Final copy so the success lambdas below can capture the shop found in the loop.
        RentalShopData finalShop = shop;
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aSuccessfully claimed rental plot '" + finalShop.name + "'!"),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aDeducted §e" + formatShopPriceDisplay(finalShop.purchasePrice, finalShop) + "§f from your account."),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aYou have been added as a co-owner of this plot."),
            false
        );
        
        return 1;
    }
    
    /**
     * Handles /flanrent unclaim, which lets the current renter give up the rental at their
     * position. No money is refunded. The renter's claim group and the shop's renter are cleared,
     * then the change is saved and the map marker updated.
     */
    private static int executeUnclaim(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        
        if (player == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be run by a player!")
            );
            return 0;
        }
        
        var serverLevel = context.getSource().getLevel() instanceof net.minecraft.server.level.ServerLevel
                ? (net.minecraft.server.level.ServerLevel) context.getSource().getLevel()
                : null;
        
        if (serverLevel == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be used on a server!")
            );
            return 0;
        }
        
        // Get the player's current position and Flan claim
        BlockPos playerPos = player.blockPosition();
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
        
        if (claim == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You are not in a Flan plot!")
            );
            return 0;
        }
        
        // Find the rental plot associated with this Flan plot/subclaim
        RentalShopData shop = null;
        
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }
        
        if (shop == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] There is no rental plot in this location!")
            );
            return 0;
        }
        
        // Check if plot is not claimed
        if (shop.renterUUID == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This plot is not claimed!")
            );
            return 0;
        }
        
        // Check if the player is the renter
        UUID playerUUID = player.getUUID();
        // Only the renter may unclaim; the claim owner cannot remove a renter through this
        // command.
        if (!shop.getRenterUUID().equals(playerUUID)) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You are not the renter of this plot!")
            );
            return 0;
        }
        
        // Remove player as co-owner/member, if applicable
        claim.setPlayerGroup(playerUUID, null, false);

        // Clear the renter
        shop.clearRenter();
        
        // Save data. This command can only run on ServerLevel.
        AdminCommands.saveData(serverLevel);
        
        // Update BlueMap marker
        BlueMapEventListener.onShopStatusChanged(shop, serverLevel);
        
        RentalShopData finalShop = shop;
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aSuccessfully unclaimed rental plot '" + finalShop.name + "'!"),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aYou have been removed as a co-owner of this plot."),
            false
        );
        
        return 1;
    }
    
    /**
     * Handles /flanrent myplots, which lists the shops the caller currently rents. It reads only
     * renter fields, so it needs no level and lists shops from every dimension.
     */
    private static int executeMyPlots(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        
        if (player == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be run by a player!")
            );
            return 0;
        }
        
        UUID playerUUID = player.getUUID();
        List<RentalShopData> playerShops = new ArrayList<>();
        
        // Find all shops that this player has claimed
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Vacant shops have no renter UUID and are skipped before the comparison.
            if (shop.getRenterUUID() != null && shop.getRenterUUID().equals(playerUUID)) {
                playerShops.add(shop);
            }
        }
        
        if (playerShops.isEmpty()) {
            context.getSource().sendSuccess(
                () -> Component.literal("§6[Flan Rent] You have not claimed any rental shops."),
                false
            );
            // An empty result is sent as a success message and still returns 1.
            return 1;
        }
        
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §6--- Your Claimed Plots ---"),
            false
        );
        
        for (RentalShopData shop : playerShops) {
            BlockPos pos = shop.getPosition();
            
            // Purchased shops are always in RENTING state
            String statusShort = "§a[RENTING]";
            // The status text is fixed because every listed shop is rented by the caller.
            String hoverStatus = "§aRenting this shop";
            
            // Build hover text with purchase and rental prices
            String hoverDetails = "§7Purchase Price: §e" + formatShopPriceDisplay(shop.purchasePrice, shop) + "\n" +
                                "§7Rent Cost: §e" + formatShopPriceDisplay(shop.rentCost, shop) + "§f/day";
            
            // Create a component for this shop
            final String componentText = "§b  • " + shop.name + " " + statusShort + " §7at (" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")";
            // Status and price lines are joined with newline characters, which the hover tooltip
            // shows as separate lines.
            final String hoverText = hoverStatus + "\n" + hoverDetails;
            
            // Each entry is a literal component with a SHOW_TEXT hover event, so the prices appear
            // when the player hovers over the line in chat.
            Component shopComponent = Component.literal(componentText)
                .withStyle(style -> style.withHoverEvent(
                    new net.minecraft.network.chat.HoverEvent(
                        net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                        Component.literal(hoverText)
                    )
                ));
            
            // The supplier returns the prebuilt component, and one chat line is sent per shop.
            context.getSource().sendSuccess(
                () -> shopComponent,
                false
            );
        }
        
        return 1;
    }
    
    /**
     * Handles /flanrent myrentals, which lists rentals on claims the caller owns and whether each
     * is vacant. Ownership is read from the claim resolved at each shop's position in the caller's
     * current level, not from the shop's creator field.
     */
    private static int executeMyRentals(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        
        if (player == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be run by a player!")
            );
            return 0;
        }
        
        var serverLevel = context.getSource().getLevel() instanceof net.minecraft.server.level.ServerLevel
                ? (net.minecraft.server.level.ServerLevel) context.getSource().getLevel()
                : null;
        
        if (serverLevel == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be used on a server!")
            );
            return 0;
        }
        
        UUID playerUUID = player.getUUID();
        List<RentalShopData> ownedShops = new ArrayList<>();
        
        // Find all shops/plots that this player owns via Flan claims
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, shop.getPosition());
            
            // getClaimOrSubclaim may return a subclaim, so that claim's owner is used. A shop
            // whose position has no claim in this level is left out.
            if (shopClaim != null && shopClaim.getOwner() != null && shopClaim.getOwner().equals(playerUUID)) {
                ownedShops.add(shop);
            }
        }
        
        if (ownedShops.isEmpty()) {
            context.getSource().sendSuccess(
                () -> Component.literal("§6[Flan Rent] You do not own any rental plots."),
                false
            );
            return 1;
        }
        
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §6--- Your Rental Plots ---"),
            false
        );
        
        for (RentalShopData shop : ownedShops) {
            BlockPos pos = shop.getPosition();
            // Both status strings come from getRenterUUID: a rented entry shows the renter's name
            // on hover, and a vacant one shows "Vacant".
            String rentalStatus = shop.getRenterUUID() != null ? "§a✓ Rented by " + shop.renterName : "§cVacant";
            String rentalStatusShort = shop.getRenterUUID() != null ? "§a[RENTED]" : "§c[VACANT]";
            
            final String componentText = "§7  • " + shop.name + " " + rentalStatusShort + " §7at (" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")";
            final String hoverText = rentalStatus + "\n§7Rent: §e" + formatShopPriceDisplay(shop.rentCost, shop) + "§f/day";
            
            Component propertyComponent = Component.literal(componentText)
                .withStyle(style -> style.withHoverEvent(
                    new net.minecraft.network.chat.HoverEvent(
                        net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                        Component.literal(hoverText)
                    )
                ));
            
            context.getSource().sendSuccess(
                () -> propertyComponent,
                false
            );
        }
        
        return 1;
    }
    
    /**
     * Gets the player's current currency balance from the loaded currency mod.
     */
    private static long getPlayerBalance(ServerPlayer player, String coinType) {
        // Returns the balance in the same base units that parseCurrencyValue produces for the
        // loaded mod, so executeClaim can compare it with a stored price directly. Service objects
        // that come back null give 0, while reflection failures are rethrown as RuntimeException
        // out of the command.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            // CobbleDollars integration: read the balance through reflection
            try {
                // Get CobbleDollars player balance using reflection
                Class<?> cdPlayerInterface = Class.forName("fr.harmex.cobbledollars.common.utils.CobbleDollarsPlayer");
                // The getter belongs to an interface looked up by name and is invoked on the
                // player object itself.
                java.lang.reflect.Method getMethod = cdPlayerInterface.getMethod("cobbleDollars$getCobbleDollars");
                java.math.BigInteger balance = (java.math.BigInteger) getMethod.invoke(player);
                // A null balance counts as 0, and BigInteger.longValue keeps only the low 64 bits.
                return balance != null ? balance.longValue() : 0;
            } catch (Exception e) {
                throw new RuntimeException("Error accessing CobbleDollars balance: " + e.getMessage());
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            // Load Impactor classes through the context class loader
            try {
                // Impactor classes are loaded through the thread's context class loader rather
                // than through Class.forName.
                ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                
                // Balance lives in Impactor's EconomyService account, not on ServerPlayer.
                // Load EconomyService class
                Class<?> economyServiceClass = contextLoader.loadClass("net.impactdev.impactor.api.economy.EconomyService");
                java.lang.reflect.Method instanceMethod = economyServiceClass.getMethod("instance");
                // instance() is static, hence the null receiver. Each step of this chain returns 0
                // when it yields null.
                Object economyService = instanceMethod.invoke(null);
                if (economyService == null) return 0L;
                
                // Get currencies service
                java.lang.reflect.Method currenciesMethod = economyService.getClass().getMethod("currencies");
                Object currencyProvider = currenciesMethod.invoke(economyService);
                if (currencyProvider == null) return 0L;
                
                // Get primary currency (the default currency)
                java.lang.reflect.Method primaryMethod = currencyProvider.getClass().getMethod("primary");
                Object currency = primaryMethod.invoke(currencyProvider);
                if (currency == null) return 0L;
                
                // Find the account(Currency, UUID) method
                java.lang.reflect.Method accountMethod = null;
                // account is found by scanning because its currency parameter type is not named
                // here. A match needs two parameters, UUID as the second, and a first parameter
                // type that accepts the runtime class of the primary currency.
                for (java.lang.reflect.Method m : economyServiceClass.getMethods()) {
                    if ("account".equals(m.getName())) {
                        Class<?>[] params = m.getParameterTypes();
                        if (params.length == 2 && params[1] == UUID.class) {
                            if (params[0].isAssignableFrom(currency.getClass())) {
                                accountMethod = m;
                                break;
                            }
                        }
                    }
                }
                if (accountMethod == null) return 0L;
                
                // Call account(currency, playerUUID) - this returns a CompletableFuture
                Object accountFuture = accountMethod.invoke(economyService, currency, player.getUUID());
                
                // Wait for the CompletableFuture to complete and get the Account object
                if (!(accountFuture instanceof java.util.concurrent.CompletableFuture<?>)) {
                    return 0L;
                }
                
                java.util.concurrent.CompletableFuture<?> future = (java.util.concurrent.CompletableFuture<?>) accountFuture;
                // join blocks the calling thread until the account future completes. A failed
                // future surfaces as an unchecked exception, which the catch below wraps in a
                // RuntimeException.
                Object account = future.join(); // Wait for completion and get the result
                
                if (account == null) return 0L;
                
                // Get the balance from the Account object
                java.lang.reflect.Method balanceMethod = account.getClass().getMethod("balance");
                Object balance = balanceMethod.invoke(account);
                
                // Impactor returns a BigDecimal; convert it to cents.
                // Example: $1.00 => 1.00 => 100 cents.
                if (balance instanceof java.math.BigDecimal) {
                    // Dollars become cents with HALF_UP rounding: 12.34 gives 1234, and 12.345
                    // gives 1234.5, which rounds to 1235.
                    return ((java.math.BigDecimal) balance).movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).longValue();
                }
                // A balance of any other type is reported as 0.
                return 0;
            } catch (Exception e) {
                throw new RuntimeException("Error accessing Impactor balance: " + e.getMessage());
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Lightman's Currency: the bank account's balance in the plot's coin type
            return AdminCommands.getLightmansBalance(player.getUUID(), coinType);
        } else {
            // Use reflection to access Create Numismatics bank system
            try {
                // Get the BankSavedData class
                Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
                // This branch handles every mod value not matched above, treating it as Create
                // Numismatics.
                Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");
                
                // Call BankSavedData.load(MinecraftServer)
                java.lang.reflect.Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
                // load is a static method taking the server, so the receiver is null.
                Object bankSavedDataInstance = loadMethod.invoke(null, player.getServer());
                
                if (bankSavedDataInstance == null) {
                    return 0L;
                }
                
                // Get the accounts map from BankSavedData
                java.lang.reflect.Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
                @SuppressWarnings("unchecked")
                Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);
                
                // Get the player's bank account
                Object playerAccount = accountsMap.get(player.getUUID());
                if (playerAccount == null) {
                    return 0; // Player has no bank account, return 0 balance
                }
                
                // Get the balance from the account
                java.lang.reflect.Method getBalanceMethod = bankAccountClass.getMethod("getBalance");
                // getBalance returns an Integer here, which is widened to long; null counts as 0.
                Integer balance = (Integer) getBalanceMethod.invoke(playerAccount);
                
                return balance != null ? balance.longValue() : 0L;
            } catch (ClassNotFoundException e) {
                // A missing Numismatics class gets its own message, and other reflection failures
                // carry the underlying message.
                throw new RuntimeException("Create: Numismatics is not installed or not available in the classpath.");
            } catch (Exception e) {
                throw new RuntimeException("Error accessing Numismatics bank data: " + e.getMessage());
            }
        }
    }

    
    /**
     * Deducts the specified amount from the player's bank account.
     * 
     * @return true if the deduction was successful, false otherwise
     */
    private static boolean deductFromPlayerBank(ServerPlayer player, long amount, String coinType) {
        // Debits amount base units from the payer and reports whether that worked. Failures are
        // logged and return false, except a missing Numismatics class, which throws. executeClaim
        // calls this only after getPlayerBalance passed, and the CobbleDollars branch compares the
        // balance again itself.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            // CobbleDollars integration: use reflection to manipulate the balance
            try {
                // Get the CobbleDollars player interface
                Class<?> cdPlayerInterface = Class.forName("fr.harmex.cobbledollars.common.utils.CobbleDollarsPlayer");
                
                // Get current balance using reflection
                java.lang.reflect.Method getMethod = cdPlayerInterface.getMethod("cobbleDollars$getCobbleDollars");
                java.math.BigInteger balance = (java.math.BigInteger) getMethod.invoke(player);
                
                // Reading and comparing again here keeps the debit from taking more than the
                // current balance. With a balance of 300 and an amount of 500, it returns false
                // and changes nothing.
                if (balance == null || balance.compareTo(java.math.BigInteger.valueOf(amount)) < 0) {
                    return false; // Not enough balance
                }
                
                // Calculate and set new balance using reflection
                java.math.BigInteger newBalance = balance.subtract(java.math.BigInteger.valueOf(amount));
                java.lang.reflect.Method setMethod = cdPlayerInterface.getMethod("cobbleDollars$setCobbleDollars", java.math.BigInteger.class);
                // The reduced balance is written before the update call below, so the update runs
                // against the new amount.
                setMethod.invoke(player, newBalance);
                
                // Trigger update packet using reflection to the Kotlin extension function
                Class<?> playerExtClass = Class.forName("fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt");
                java.lang.reflect.Method updateMethod = playerExtClass.getMethod("updateCobbleDollarsAccount", ServerPlayer.class);
                // A Kotlin top-level extension function becomes a static method on the ...Kt class
                // that takes the receiver as its first parameter, hence the null target and the
                // player argument.
                updateMethod.invoke(null, player);
                
                return true;
            } catch (Exception e) {
                LOGGER.error("Error deducting CobbleDollars from player {}: {}", player.getUUID(), e.getMessage());
                return false;
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR || currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // Impactor and Lightman's Currency share AdminCommands.deductFromPlayerBank, which
            // also receives the coin type used by Lightman's shops.
            return AdminCommands.deductFromPlayerBank(player.getServer(), player.getUUID(), amount, coinType);
        } else {
            // Create: Numismatics integration
            try {
            // Get the BankSavedData class
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");
            
            // Call BankSavedData.load(MinecraftServer)
            java.lang.reflect.Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, player.getServer());
            
            // Missing saved data returns false, so executeClaim reports a debit failure instead of
            // the command throwing.
            if (bankSavedDataInstance == null) {
                LOGGER.warn("Bank data not yet initialized for player {}", player.getUUID());
                return false;
            }
            
            // Get the accounts map from BankSavedData
            java.lang.reflect.Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            @SuppressWarnings("unchecked")
            Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);
            
            // Get the player's bank account
            Object playerAccount = accountsMap.get(player.getUUID());
            if (playerAccount == null) {
                LOGGER.warn("Player {} has no bank account", player.getUUID());
                return false;
            }
            
            // Deduct using the deduct method
            java.lang.reflect.Method deductMethod = bankAccountClass.getMethod("deduct", int.class);
            // deduct takes an int, so the long amount is narrowed before the call, and the
            // returned boolean decides success.
            boolean success = (boolean) deductMethod.invoke(playerAccount, (int) amount);
            
            if (success) {
                // Mark as dirty to ensure persistence
                java.lang.reflect.Method setDirtyMethod = bankSavedDataClass.getMethod("setDirty");
                // setDirty runs only after a successful deduct, marking the saved data so the new
                // balance is written out with it.
                setDirtyMethod.invoke(bankSavedDataInstance);
                LOGGER.info("Successfully deducted {} from player {}'s bank", amount, player.getUUID());
            }
            
            return success;
            } catch (ClassNotFoundException e) {
                LOGGER.error("Numismatics is not installed: {}", e.getMessage());
                // Unlike the other failures in this branch, a missing Numismatics class is
                // rethrown instead of returned as false.
                throw new RuntimeException("Create: Numismatics is not installed or not available in the classpath.");
            } catch (Exception e) {
                LOGGER.error("Error deducting from bank for player {}: {}", player.getUUID(), e.getMessage(), e);
                return false;
            }
        }
    }
    
    /**
     * Displays the player's rent transaction history.
     */
    private static int executeHistory(CommandContext<CommandSourceStack> context) {
        // Gathers every recorded transaction for this player across all shops, sorts them newest
        // first and prints one line each. Only the player is needed, so this works without a
        // ServerLevel.
        ServerPlayer player = context.getSource().getPlayer();
        
        if (player == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be run by a player!")
            );
            return 0;
        }
        
        UUID playerUUID = player.getUUID();
        List<RentTransaction> allTransactions = new ArrayList<>();
        
        // Collect all transactions involving this player from all shops
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // getPlayerTransactions decides which records involve this player; this loop only
            // concatenates the per-shop lists.
            allTransactions.addAll(shop.getPlayerTransactions(playerUUID));
        }
        
        if (allTransactions.isEmpty()) {
            // Unlike myplots, an empty history is sent as a failure and returns 0.
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You have no transaction history!")
            );
            return 0;
        }
        
        // Sort by timestamp (newest first)
        allTransactions.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        
        // The sort above compares b before a with Long.compare, putting the largest timestamp
        // first without subtracting timestamps.
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §6--- Your Rent History ---"),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§7Most recent first:"),
            false
        );
        
        for (RentTransaction transaction : allTransactions) {
            // Only type "CHARGE" gets the red colour and the outgoing symbol. Every other type is
            // green, including the "PURCHASE" records written by claim.
            String typeColor = "CHARGE".equals(transaction.type) ? "§c" : "§a";
            String typeSymbol = "CHARGE".equals(transaction.type) ? "💸" : "💰";
            String shopName = transaction.shopName;
            long amount = transaction.amount;
            String time = transaction.getFormattedTimestamp();
            // Records without a currency label are shown as spurs.
            String currency = transaction.currency != null ? transaction.currency : "spurs";
            // Dollar amounts are stored in cents and print as money, so 1250 becomes $12.50. Other
            // labels print the raw number followed by the unit name, as in "500 Coins", without
            // breaking coins into denominations.
            String amountDisplay = "dollars".equalsIgnoreCase(currency)
                ? formatImpactorMoney(amount)
                : amount + " " + formatCurrencyDisplay(currency);
            
            String line = "  " + typeColor + typeSymbol + " " + transaction.type + " §7| §f" + shopName + " §7| §e" + amountDisplay + " §7| §8" + time;
            
            context.getSource().sendSuccess(
                () -> Component.literal(line),
                false
            );
        }
        
        context.getSource().sendSuccess(
            () -> Component.literal("§6--- End of History ---"),
            false
        );
        return 1;
    }

    private static String formatImpactorMoney(long amount) {
        // Converts cents into a two-decimal dollar string: 999 gives "$9.99" and 10000 gives
        // "$100.00". Locale.US keeps the decimal point a dot whatever the server's default locale.
        return String.format(java.util.Locale.US, "$%.2f", amount / 100.0);
    }
    
    /**
     * Gets the name of the currency unit based on the loaded currency mod.
     */
    private static String getCurrencyUnitName() {
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        // Used in the insufficient-funds message; any enum value not listed here reads as
        // "Currency".
        return switch (currencyMod) {
            case LIGHTMANS_CURRENCY -> "Coins";
            case CREATE_NUMISMATICS -> "Spurs";
            case COBBLEDOLLARS -> "CobbleDollars";
            case IMPACTOR -> "Dollars";
            default -> "Currency";
        };
    }
    
    /**
     * Formats a shop's price for display based on its currency type using the Lightmans Currency value system.
     */
    private static String formatShopPriceDisplay(long price, RentalShopData shop) {
        // Formats a stored base-unit price for the mod loaded now. Under Lightman's Currency the
        // shop's coin type decides between coin and emerald text.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // A coin type that is null or contains "emerald" is shown as a plain emerald count;
            // any other coin type goes to the coin formatter.
            if (shop.lightmansCoinType != null && !shop.lightmansCoinType.contains("emerald")) {
                // Use Lightmans Currency's CoinValue system for proper coin formatting,
                // loaded through the context class loader
                try {
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    // fromNumber is a static factory taking a String and a long, so the call
                    // passes a null receiver, the literal "main" and the stored copper count.
                    java.lang.reflect.Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                    
                    // Create a CoinValue from the number (which automatically breaks it into coin denominations)
                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", price);
                    if (formattedMoneyValue != null) {
                        // Get the formatted string display
                        java.lang.reflect.Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                        // A null or empty getString result falls through to the plain "<price>
                        // Coins" text, as does any reflection failure.
                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    // Fallback to simple format if reflection fails
                }
                // Fallback format
                return price + " Coins";
            } else {
                return price + " Emeralds";
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            return price + " Spurs";
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
            return price + " CobbleDollars";
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
            return formatImpactorMoney(price);
        }
        
        // Any other mod value falls back to the generic unit.
        return price + " Currency";
    }
    
    /**
     * Gets the currency type string based on the loaded currency mod.
     */
    private static String getCurrencyType(String lightmansCoinType) {
        // Produces the lower-case currency label stored on transactions. A null coin type means
        // the shop does not use Lightman's Currency, so the loaded mod picks the label. Otherwise
        // the coin item id decides: "lightmanscurrency:emerald_coin" gives "emeralds" and
        // "lightmanscurrency:gold_coin" gives "coins".
        if (lightmansCoinType == null) {
            CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
            if (currencyMod == CurrencyModCompat.CurrencyMod.COBBLEDOLLARS) {
                return "cobbledollars";
            } else if (currencyMod == CurrencyModCompat.CurrencyMod.IMPACTOR) {
                return "dollars";
            }
            return "spurs"; // Create Numismatics
        }
        if (lightmansCoinType.contains("emerald")) {
            return "emeralds";
        } else {
            return "coins";
        }
    }
    
    /**
     * Formats a currency string for display (capitalizes properly).
     */
    private static String formatCurrencyDisplay(String currency) {
        // Turns a stored label back into a unit name for history lines. Null uses the loaded mod's
        // unit name and an unknown label is shown unchanged. This overload names only the unit,
        // unlike the two-argument version that formats an amount.
        if (currency == null) {
            return getCurrencyUnitName();
        }
        return switch (currency.toLowerCase()) {
            case "coins" -> "Coins";
            case "emeralds" -> "Emeralds";
            case "spurs" -> "Spurs";
            case "cobbledollars" -> "CobbleDollars";
            case "dollars" -> "Dollars";
            default -> currency;
        };
    }
    
    /**
     * Formats the bank account display for the landlord's bank.
     * Priority: team bank ID > player UUID
     */
    private static String formatBankAccountDisplay(RentalShopData shop, MinecraftServer server) {
        // Check if it's a team bank
        if (shop.lightmansCurrencyTeamID >= 0) {
            // A team id of 0 or more means team payout, and the team's name is fetched live from
            // the Lightman's Currency team API.
            try {
                io.github.lightman314.lightmanscurrency.api.teams.TeamAPI teamAPI = io.github.lightman314.lightmanscurrency.api.teams.TeamAPI.getApi();
                io.github.lightman314.lightmanscurrency.api.teams.ITeam team = teamAPI.GetTeam(false, shop.lightmansCurrencyTeamID);
                // When GetTeam returns null, no team line is produced and the account checks below
                // run instead.
                if (team != null) {
                    return "§b[Team] " + team.getName();
                }
            } catch (Exception e) {
                // If the API call throws, the raw team id is shown instead of a name.
                return "§b[Team] ID: " + shop.lightmansCurrencyTeamID;
            }
        }
        
        // Check if it's a player bank (use targetBankAccountUUID if set, otherwise shopCreatorUUID)
        if (shop.targetBankAccountUUID != null && !shop.targetBankAccountUUID.isEmpty()) {
            try {
                // The target is stored as text. It is parsed into a UUID only to find an online
                // player's name, and the text itself is shown when that player is offline or the
                // text is not a valid UUID.
                UUID playerUUID = UUID.fromString(shop.targetBankAccountUUID);
                ServerPlayer player = server.getPlayerList().getPlayer(playerUUID);
                if (player != null) {
                    return "§a[Player] " + player.getName().getString();
                } else {
                    // Player is offline: show the UUID
                    return "§a[Player] " + shop.targetBankAccountUUID;
                }
            } catch (Exception e) {
                return "§a[Player] " + shop.targetBankAccountUUID;
            }
        }
        
        // Fallback to landlord if targetBankAccountUUID is not set
        if (shop.shopCreatorUUID != null && !shop.shopCreatorUUID.isEmpty()) {
            // The creator is consulted only when no target account text is set, using the same
            // rule of online name or raw text.
            try {
                UUID landlordUUID = UUID.fromString(shop.shopCreatorUUID);
                ServerPlayer landlord = server.getPlayerList().getPlayer(landlordUUID);
                if (landlord != null) {
                    return "§a[Player] " + landlord.getName().getString();
                } else {
                    // Player is offline: show the UUID
                    return "§a[Player] " + shop.shopCreatorUUID;
                }
            } catch (Exception e) {
                return "§a[Player] " + shop.shopCreatorUUID;
            }
        }
        
        return "§cNone (not configured)";
    }
    
    /**
     * Handles the /flanrent setbank <bankName> command.
     * Allows landlords and renters to set their bank accounts for collecting/paying rent.
     */
    private static int executeSetBank(CommandContext<CommandSourceStack> context) {
        // Sets where money goes for one rental: a renter chooses where rent is taken from, and a
        // landlord chooses where rent and purchase money go. The bank name is resolved first, then
        // the rental at the player's position is found and the caller's role checked. Only after
        // all that is the shop changed and saved.
        ServerPlayer player = context.getSource().getPlayer();
        
        if (player == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be run by a player!")
            );
            return 0;
        }
        
        // Bank selection exists only under Lightman's Currency because the lookup and team checks
        // below go through its helpers.
        if (CurrencyModCompat.getLoadedCurrencyMod() != CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] Bank accounts are only supported with Lightman's Currency!")
            );
            return 0;
        }
        
        String bankName = StringArgumentType.getString(context, "bankName");
        BlockPos pos = player.blockPosition();
        
        var serverLevel = context.getSource().getLevel() instanceof net.minecraft.server.level.ServerLevel
                ? (net.minecraft.server.level.ServerLevel) context.getSource().getLevel()
                : null;
        
        if (serverLevel == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be used on a server!")
            );
            return 0;
        }
        
        // Find the bank account by player name or team name
        MinecraftServer server = context.getSource().getServer();
        // lookupBankAccount resolves the name to either a team carrying its numeric id or a player
        // carrying a UUID, as the casts below rely on.
        LightmansCurrencyTeamBankHelper.BankAccount bankAccount = LightmansCurrencyTeamBankHelper.lookupBankAccount(bankName, server);
        
        if (bankAccount == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] Bank account '" + bankName + "' not found! (Must be a player name or team name)")
            );
            return 0;
        }
        
        // Find the claim at this position
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, pos);
        if (claim == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You must be in a Flan plot to set a bank account!")
            );
            return 0;
        }
        
        // Find the rental shop at this claim
        RentalShopData shop = null;
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }
        
        if (shop == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] There is no rental plot in this location!")
            );
            return 0;
        }
        
        UUID playerUUID = player.getUUID();
        UUID renterUUID = shop.getRenterUUID();
        boolean isRenter = renterUUID != null && renterUUID.equals(playerUUID);
        // Landlord here means the player who created the shop, compared through the stored creator
        // UUID text, not the current claim owner. When a player is both renter and landlord, the
        // renter branches below win.
        boolean isLandlord = shop.shopCreatorUUID != null && UUID.fromString(shop.shopCreatorUUID).equals(playerUUID);
        
        // Check if player is renter or landlord
        if (!isRenter && !isLandlord) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You must be the landlord or renter of this plot!")
            );
            return 0;
        }
        
        if (bankAccount.type == LightmansCurrencyTeamBankHelper.BankAccount.Type.TEAM) {
            long teamID = (Long) bankAccount.value;
            
            // Validate team access for this player
            if (CurrencyModCompat.getLoadedCurrencyMod() != CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                context.getSource().sendFailure(
                    Component.literal("§c[Flan Rent] Lightman's Currency must be installed to use team banks!")
                );
                return 0;
            }
            
            // The isRenter flag tells the helper which role is asking. The failure messages state
            // the rule for each role: team membership for a renter, admin or owner rights for a
            // landlord.
            if (!LightmansCurrencyTeamBankHelper.validateTeamBankAccess(player, teamID, isRenter)) {
                if (isRenter) {
                    context.getSource().sendFailure(
                        Component.literal("§c[Flan Rent] You must be a member of this team to set it as your rent source!")
                    );
                } else {
                    context.getSource().sendFailure(
                        Component.literal("§c[Flan Rent] You must be an admin or owner of this team to set it as the rent destination!")
                    );
                }
                return 0;
            }
            
            // Set the team as the renter's rent source, or as the landlord's bank account
            if (isRenter) {
                // A renter's team sets only the rent source and leaves the landlord's payout
                // unchanged.
                shop.renterLightmansCurrencyTeamID = teamID;
            } else {
                // A landlord's team is stored with the same name-based UUID as create's
                // default-bank path, plus the numeric id that executeClaim checks.
                shop.setTargetBankAccount(UUID.nameUUIDFromBytes(("team:" + teamID).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                shop.lightmansCurrencyTeamID = teamID;
            }
            AdminCommands.saveData(serverLevel);
            
            // Display confirmation with role context
            String roleText = isRenter ? "rent source (money taken FROM)" : "rent destination (money goes TO)";
            String teamDescription = LightmansCurrencyTeamBankHelper.getTeamBankDescription(teamID);
            if (teamDescription == null) {
                context.getSource().sendFailure(
                    Component.literal("§c[Flan Rent] Failed to set team bank!")
                );
                return 0;
            }
            
            // Passing true lets this change be logged to server operators, unlike the
            // informational messages elsewhere, which pass false.
            context.getSource().sendSuccess(
                () -> Component.literal("§a[Flan Rent] Bank set as " + roleText + ":\n§e" + teamDescription),
                true
            );
        } else {
            // Player bank - set to them
            UUID targetPlayerUUID = (UUID) bankAccount.value;
            
            // A renter may only pay rent from their own player bank
            if (isRenter && !targetPlayerUUID.equals(playerUUID)) {
                // A landlord may send payouts to any player the name resolves to, but a renter
                // naming another player is refused.
                context.getSource().sendFailure(
                    Component.literal("§c[Flan Rent] You can only set your own bank as your rent source!")
                );
                return 0;
            }
            
            // The renter pays from their own account again; the landlord's bank is set to the player
            if (isRenter) {
                // Choosing their own player bank resets a renter's team source to -1, so rent
                // comes from their own account again.
                shop.renterLightmansCurrencyTeamID = -1L;
            } else {
                shop.setTargetBankAccount(targetPlayerUUID);
                // Switching a landlord to a player bank also clears any team id, so executeClaim
                // stops crediting the team.
                shop.lightmansCurrencyTeamID = -1L;
            }
            AdminCommands.saveData(serverLevel);
            
            // Display confirmation with role context
            String roleText = isRenter ? "rent source (money taken FROM)" : "rent destination (money goes TO)";
            // The name is read only from online players; an offline target shows as "Unknown
            // Player" even though the account is still set.
            String targetPlayerName = server.getPlayerList().getPlayer(targetPlayerUUID) != null 
                ? server.getPlayerList().getPlayer(targetPlayerUUID).getName().getString() 
                : "Unknown Player";
            context.getSource().sendSuccess(
                () -> Component.literal("§a[Flan Rent] Bank set as " + roleText + ":\n§e" + targetPlayerName),
                true
            );
        }
        
        return 1;
    }
    
    /**
     * Handles the /flanrent delete command.
     * Allows the owner of a Flan plot to delete their rental plot if it is not currently being rented.
     */
    private static int executeDelete(CommandContext<CommandSourceStack> context) {
        // Lets the claim owner remove an unrented rental at their position. The shop is found by
        // claim, removed from the shared map by its name key, and its marker is removed before the
        // map is saved.
        ServerPlayer player = context.getSource().getPlayer();
        
        if (player == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be run by a player!")
            );
            return 0;
        }
        
        var serverLevel = context.getSource().getLevel() instanceof net.minecraft.server.level.ServerLevel
                ? (net.minecraft.server.level.ServerLevel) context.getSource().getLevel()
                : null;
        
        if (serverLevel == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be used on a server!")
            );
            return 0;
        }
        
        // Get the player's current position and corresponding Flan claim
        BlockPos playerPos = player.blockPosition();
        Claim claim = ClaimHelper.getClaimOrSubclaim(serverLevel, playerPos);
        
        if (claim == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You are not in a Flan plot!")
            );
            return 0;
        }
        
        // Find the rental plot associated with this plot
        RentalShopData shop = null;
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = ClaimHelper.getClaimOrSubclaim(serverLevel, s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }
        
        if (shop == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] There is no rental plot in this location!")
            );
            return 0;
        }
        
        // Check if the player owns the Flan plot
        UUID playerUUID = player.getUUID();
        UUID claimOwner = claim.getOwner();
        // Ownership is checked on the most specific claim here, whereas create checks the main
        // claim.
        if (claimOwner == null || !claimOwner.equals(playerUUID)) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You must own this Flan plot to delete the rental plot!")
            );
            return 0;
        }
        
        // Check if the plot is currently being rented
        if (shop.renterUUID != null) {
            // A rented plot cannot be deleted while it has a renter, who must unclaim first.
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] You cannot delete a rental plot that is currently being rented by " + shop.renterName + "!")
            );
            return 0;
        }
        
        // Remove the shop
        String shopName = shop.name;
        // shop.name works as the key because create stores each shop under its name.
        AdminCommands.rentalShops.remove(shopName);
        
        // Remove BlueMap marker
        BlueMapEventListener.onShopDeleted(shop, serverLevel);
        
        // Save data
        AdminCommands.saveData(serverLevel);
        
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aSuccessfully deleted rental plot '" + shopName + "'!"),
            false
        );
        
        return 1;
    }
    
    /**
     * Sets the default bank account for new rental plot creation.
     * Usage: /flanrent setdefaultbank <bankName>
     */
    private static int executeSetDefaultBank(CommandContext<CommandSourceStack> context) {
        // Stores a bank name that later /flanrent create calls resolve again and apply to new
        // shops; existing shops keep their accounts.
        ServerPlayer player = context.getSource().getPlayer();
        
        if (player == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] This command can only be run by a player!")
            );
            return 0;
        }
        
        String bankName = StringArgumentType.getString(context, "bankName");
        // greedyString takes the rest of the line, so the name may contain spaces. It is trimmed
        // before lookup and storage.
        if (bankName == null || bankName.trim().isEmpty()) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] Bank name cannot be empty!")
            );
            return 0;
        }
        
        bankName = bankName.trim();
        
        if (CurrencyModCompat.getLoadedCurrencyMod() != CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] Lightman's Currency must be installed to set a default bank!")
            );
            return 0;
        }
        
        MinecraftServer server = context.getSource().getServer();
        if (server == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] Server error!")
            );
            return 0;
        }
        
        // Resolve bank name to either player or team
        LightmansCurrencyTeamBankHelper.BankAccount bankAccount = LightmansCurrencyTeamBankHelper.lookupBankAccount(bankName, server);
        // The name must resolve now, but only the name string is stored, not the resolved account.
        // If it stops resolving later, create falls back to the creator's own account.
        if (bankAccount == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent] Bank account '" + bankName + "' not found! (Must be a player name or team name)")
            );
            return 0;
        }
        
        // Store the bank name
        UUID playerUUID = player.getUUID();
        com.example.flan_rent.data.PlayerDefaultBankManager.setDefaultBank(playerUUID, bankName);
        
        String finalBankName = bankName;
        context.getSource().sendSuccess(
            () -> Component.literal("§a[Flan Rent] Default bank set to: §e" + finalBankName),
            true
        );
        
        return 1;
    }
}
