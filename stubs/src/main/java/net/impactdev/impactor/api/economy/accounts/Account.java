// Stand-in for Impactor's Account: a player's balance in one currency, changed by transactions.
package net.impactdev.impactor.api.economy.accounts;

import java.math.BigDecimal;

import net.impactdev.impactor.api.economy.transactions.EconomyTransaction;

public class Account {
    private BigDecimal balance = BigDecimal.ZERO;

    public BigDecimal balance() { return balance; }

    /** Fails, taking nothing, when the balance does not cover amount. */
    public EconomyTransaction withdraw(BigDecimal amount) {
        if (balance.compareTo(amount) < 0) return new EconomyTransaction(false);
        balance = balance.subtract(amount);
        return new EconomyTransaction(true);
    }

    public EconomyTransaction deposit(BigDecimal amount) {
        balance = balance.add(amount);
        return new EconomyTransaction(true);
    }
}
