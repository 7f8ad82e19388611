// Stand-in for Impactor's EconomyService: the currencies and each player's account in them.
package net.impactdev.impactor.api.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.impactdev.impactor.api.economy.accounts.Account;
import net.impactdev.impactor.api.economy.currency.Currency;
import net.impactdev.impactor.api.economy.currency.CurrencyProvider;

public class EconomyService {
    private static final EconomyService INSTANCE = new EconomyService();
    /** Host side: the accounts of the one (primary) currency, by player; cleared for a new server. */
    public static final Map<UUID, Account> ACCOUNTS = new HashMap<>();
    private final CurrencyProvider currencies = new CurrencyProvider();

    public static EconomyService instance() { return INSTANCE; }

    public CurrencyProvider currencies() { return currencies; }

    /** The player's account, opened empty on first use. */
    public CompletableFuture<Account> account(Currency currency, UUID uuid) {
        return CompletableFuture.completedFuture(ACCOUNTS.computeIfAbsent(uuid, u -> new Account()));
    }
}
