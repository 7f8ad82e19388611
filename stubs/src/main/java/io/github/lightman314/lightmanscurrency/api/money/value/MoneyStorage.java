// Stand-in for what a Lightman's Currency bank account gives from getMoneyStorage(): how much it holds of each coin chain.
package io.github.lightman314.lightmanscurrency.api.money.value;

import java.util.HashMap;
import java.util.Map;

import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

public class MoneyStorage {
    private final Map<String, Long> held = new HashMap<>();

    /** What the storage holds of one chain. */
    public MoneyValue valueOf(String chain) {
        return CoinValue.fromNumber(chain, held.getOrDefault(chain, 0L));
    }

    public boolean containsValue(MoneyValue value) {
        return valueOf(chain(value)).getCoreValue() >= value.getCoreValue();
    }

    /** Host side of the account: adds value. */
    public void addValue(MoneyValue value) {
        held.merge(chain(value), value.getCoreValue(), Long::sum);
    }

    /** Host side of the account: takes as much of value as there is, and gives what was taken. */
    public MoneyValue removeValue(MoneyValue value) {
        long taken = Math.min(value.getCoreValue(), valueOf(chain(value)).getCoreValue());
        held.merge(chain(value), -taken, Long::sum);
        return CoinValue.fromNumber(chain(value), taken);
    }

    private static String chain(MoneyValue value) {
        return ((CoinValue) value).getChain();
    }
}
