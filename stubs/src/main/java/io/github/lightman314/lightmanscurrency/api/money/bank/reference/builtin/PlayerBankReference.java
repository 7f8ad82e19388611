// Stand-in for Lightman's Currency PlayerBankReference: a player's bank account by UUID.
package io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.github.lightman314.lightmanscurrency.api.money.bank.IBankAccount;

public class PlayerBankReference {
    /** Host side: every player's account; cleared for a new server. */
    public static final Map<UUID, IBankAccount> ACCOUNTS = new HashMap<>();
    private final UUID player;

    private PlayerBankReference(UUID player) {
        this.player = player;
    }

    public static PlayerBankReference of(UUID player) {
        return new PlayerBankReference(player);
    }

    /** The player's account, opened empty if they have none yet. */
    public IBankAccount get() {
        return ACCOUNTS.computeIfAbsent(player, p -> IBankAccount.create());
    }
}
