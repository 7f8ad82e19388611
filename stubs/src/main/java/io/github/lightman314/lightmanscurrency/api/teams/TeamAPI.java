// Stand-in for Lightman's Currency TeamAPI: the server's teams by id.
package io.github.lightman314.lightmanscurrency.api.teams;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.github.lightman314.lightmanscurrency.api.money.bank.IBankAccount;

public class TeamAPI {
    private static final TeamAPI API = new TeamAPI();
    /** Host side: the teams in the order they were made; a team's id is its place here. Cleared for a new server. */
    public final List<ITeam> teams = new ArrayList<>();

    public static TeamAPI getApi() { return API; }

    public ITeam GetTeam(boolean isClient, long id) {
        return id >= 0 && id < teams.size() ? teams.get((int) id) : null;
    }

    public List<ITeam> GetAllTeams(boolean isClient) { return List.copyOf(teams); }

    /** Host side: makes a team with a bank account; its owner is its one admin, the others plain members. */
    public ITeam createTeam(String name, UUID owner, List<UUID> members) {
        long id = teams.size();
        IBankAccount bank = IBankAccount.create();
        ITeam team = new ITeam() {
            @Override
            public long getID() { return id; }

            @Override
            public String getName() { return name; }

            @Override
            public boolean isMember(UUID player) { return isAdmin(player) || members.contains(player); }

            @Override
            public boolean isAdmin(UUID player) { return owner.equals(player); }

            @Override
            public IBankAccount getBankAccount() { return bank; }
        };
        teams.add(team);
        return team;
    }
}
