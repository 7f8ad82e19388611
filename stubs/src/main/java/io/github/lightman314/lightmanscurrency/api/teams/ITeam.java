// Stand-in for Lightman's Currency ITeam: a team with an owner, admins and members, and its bank account.
package io.github.lightman314.lightmanscurrency.api.teams;

import java.util.UUID;

import io.github.lightman314.lightmanscurrency.api.money.bank.IBankAccount;

public interface ITeam {
    long getID();

    String getName();

    /** Members, admins and the owner. */
    boolean isMember(UUID player);

    /** Admins and the owner. */
    boolean isAdmin(UUID player);

    IBankAccount getBankAccount();
}
