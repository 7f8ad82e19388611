// Stand-in for Lightman's Currency IBankAccount: a player's or a team's bank account.
package io.github.lightman314.lightmanscurrency.api.money.bank;

import io.github.lightman314.lightmanscurrency.api.money.value.MoneyStorage;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;

public interface IBankAccount {
    void depositMoney(MoneyValue value);

    /** Takes what it can of value (all of it only when the account holds it), and gives what was taken. */
    MoneyValue withdrawMoney(MoneyValue value);

    MoneyStorage getMoneyStorage();

    /** Host side: a new, empty account, as a player or a team gets one. */
    static IBankAccount create() {
        MoneyStorage storage = new MoneyStorage();
        return new IBankAccount() {
            @Override
            public void depositMoney(MoneyValue value) { storage.addValue(value); }

            @Override
            public MoneyValue withdrawMoney(MoneyValue value) { return storage.removeValue(value); }

            @Override
            public MoneyStorage getMoneyStorage() { return storage; }
        };
    }
}
