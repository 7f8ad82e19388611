// Stand-in for Impactor's Currency: a currency that accounts are kept in.
package net.impactdev.impactor.api.economy.currency;

public class Currency {
}
