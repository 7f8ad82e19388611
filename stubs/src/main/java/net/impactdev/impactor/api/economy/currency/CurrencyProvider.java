// Stand-in for Impactor's CurrencyProvider: the server's currencies (here only the primary one).
package net.impactdev.impactor.api.economy.currency;

public class CurrencyProvider {
    private final Currency primary = new Currency();

    public Currency primary() { return primary; }
}
