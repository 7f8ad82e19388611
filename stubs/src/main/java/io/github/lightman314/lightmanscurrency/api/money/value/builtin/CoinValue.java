// Stand-in for Lightman's Currency CoinValue: an amount of one coin chain. In "main" 1 is a copper coin
// (iron 10, gold 100, emerald 1000, diamond 10000, netherite 100000); in "emeralds" 1 is an emerald.
package io.github.lightman314.lightmanscurrency.api.money.value.builtin;

import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;

public class CoinValue extends MoneyValue {
    /** The main chain's coins, largest first, each worth ten of the next. */
    private static final String MAIN_COINS = "ndegic";
    private final String chain;
    private final long value;

    private CoinValue(String chain, long value) {
        this.chain = chain;
        this.value = value;
    }

    public static MoneyValue fromNumber(String chain, long value) {
        return new CoinValue(chain, value);
    }

    public String getChain() { return chain; }

    @Override
    public long getCoreValue() { return value; }

    /** The fewest coins that make the value, e.g. 1520 in "main" is "1e5g2i"; other chains count their one item. */
    @Override
    public String getString() {
        if (!chain.equals("main")) return value + " " + chain;
        StringBuilder text = new StringBuilder();
        long rest = value;
        long worth = 100000;
        for (char coin : MAIN_COINS.toCharArray()) {
            if (rest >= worth) {
                text.append(rest / worth).append(coin);
                rest %= worth;
            }
            worth /= 10;
        }
        return text.length() == 0 ? "0c" : text.toString();
    }
}
