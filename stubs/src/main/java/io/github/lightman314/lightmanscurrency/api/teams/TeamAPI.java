// SKELETON: Stand-in for Lightman's Currency TeamAPI, filled by the currency work.
package io.github.lightman314.lightmanscurrency.api.teams;

import java.util.List;

public class TeamAPI {
    private static final TeamAPI API = new TeamAPI();

    public static TeamAPI getApi() { return API; }

    public ITeam GetTeam(boolean isClient, long id) { return null; }

    public List<ITeam> GetAllTeams(boolean isClient) { return List.of(); }
}
