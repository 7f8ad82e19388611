// SKELETON: Stand-in for Lightman's Currency ITeam, filled by the currency work.
package io.github.lightman314.lightmanscurrency.api.teams;

import java.util.UUID;

public interface ITeam {
    long getID();

    String getName();

    boolean isMember(UUID player);

    boolean isAdmin(UUID player);
}
