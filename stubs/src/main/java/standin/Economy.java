// Host side of the currency stand-ins: the console verbs money, balance and team, over every loaded currency mod.
package standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dev.ithundxr.createnumismatics.content.backend.BankAccount;
import dev.ithundxr.createnumismatics.content.backend.BankSavedData;
import fr.harmex.cobbledollars.common.utils.CobbleDollarsPlayer;
import io.github.lightman314.lightmanscurrency.api.money.bank.IBankAccount;
import io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;
import io.github.lightman314.lightmanscurrency.api.teams.ITeam;
import io.github.lightman314.lightmanscurrency.api.teams.TeamAPI;
import net.impactdev.impactor.api.economy.EconomyService;
import net.impactdev.impactor.api.economy.accounts.Account;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

public final class Economy {
    /** Lightman's main coins, smallest first: the n-th is worth 10^n copper. */
    private static final String COINS = "cigedn";

    /** Clears every currency stand-in's accounts for a fresh server (Numismatics keeps its own per server). */
    public static void reset() {
        CobbleDollarsPlayer.BALANCES.clear();
        EconomyService.ACCOUNTS.clear();
        PlayerBankReference.ACCOUNTS.clear();
        TeamAPI.getApi().teams.clear();
    }

    /**
     * Sets the player's account to amount in each loaded currency mod; returns what the console prints.
     * Numismatics and CobbleDollars read a whole number, Impactor dollars (12.50), Lightman's Currency
     * coins with their letter (5g: the main chain) or a plain number (emeralds).
     */
    public static String setMoney(MinecraftServer server, UUID player, String amount) {
        if (loaded("numismatics")) {
            BankAccount account = new BankAccount();
            account.deposit(Integer.parseInt(amount));
            BankSavedData.load(server).getAccounts().put(player, account);
        }
        if (loaded("cobbledollars")) {
            CobbleDollarsPlayer.BALANCES.put(player, new BigInteger(amount));
        }
        if (loaded("impactor")) {
            Account account = impactor(player);
            account.withdraw(account.balance());
            account.deposit(new BigDecimal(amount));
        }
        if (loaded("lightmanscurrency")) {
            int coin = COINS.indexOf(amount.charAt(amount.length() - 1));
            String chain = coin < 0 ? "emeralds" : "main";
            long value = coin < 0 ? Long.parseLong(amount) : Long.parseLong(amount.substring(0, amount.length() - 1)) * (long) Math.pow(10, coin);
            IBankAccount bank = PlayerBankReference.of(player).get();
            bank.withdrawMoney(bank.getMoneyStorage().valueOf(chain));
            bank.depositMoney(CoinValue.fromNumber(chain, value));
        }
        return server.getProfileCache().get(player) + " now has " + balance(server, player);
    }

    /** The player's balance in each loaded currency mod. */
    public static String balance(MinecraftServer server, UUID player) {
        List<String> balances = new ArrayList<>();
        if (loaded("numismatics")) {
            BankAccount account = BankSavedData.load(server).getAccounts().get(player);
            balances.add((account == null ? "no account" : account.getBalance() + " spurs") + " (numismatics)");
        }
        if (loaded("cobbledollars")) {
            balances.add(CobbleDollarsPlayer.BALANCES.getOrDefault(player, BigInteger.ZERO) + " CobbleDollars (cobbledollars)");
        }
        if (loaded("impactor")) {
            balances.add("$" + impactor(player).balance().setScale(2, RoundingMode.HALF_UP) + " (impactor)");
        }
        if (loaded("lightmanscurrency")) {
            IBankAccount bank = PlayerBankReference.of(player).get();
            balances.add(bank.getMoneyStorage().valueOf("main").getString() + " and " + bank.getMoneyStorage().valueOf("emeralds").getString() + " (lightmanscurrency)");
        }
        return balances.isEmpty() ? "no currency mod loaded" : String.join(", ", balances);
    }

    /** Creates a Lightman's Currency team with a bank account: the owner is its admin, the members plain members. */
    public static String team(String name, UUID owner, List<UUID> members) {
        if (!loaded("lightmanscurrency")) return "Lightman's Currency is not loaded";
        ITeam team = TeamAPI.getApi().createTeam(name, owner, members);
        return "Team " + team.getName() + " made, id " + team.getID();
    }

    private static boolean loaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    private static Account impactor(UUID player) {
        EconomyService service = EconomyService.instance();
        return service.account(service.currencies().primary(), player).join();
    }
}
