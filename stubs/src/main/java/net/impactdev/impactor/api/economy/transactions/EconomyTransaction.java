// Stand-in for Impactor's EconomyTransaction: the outcome of a withdraw or deposit.
package net.impactdev.impactor.api.economy.transactions;

public record EconomyTransaction(boolean successful) {
}
