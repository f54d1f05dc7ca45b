// Stand-in for FTB Teams' team manager (not the real class): each player has a team of their own
// until they join a party; membership and alliance changes fire the team events.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.event.PlayerChangedTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerJoinedPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.event.TeamAllyEvent;
import dev.ftb.mods.ftbteams.api.event.TeamEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class TeamManager {
    private final Map<UUID, Team> teams = new HashMap<>();

    public synchronized Optional<Team> getTeamForPlayer(ServerPlayer player) {
        // This stub always returns a present Optional: the player's own team is created the first
        // time it is asked for, and FTB Teams can give an empty Optional here instead.
        return Optional.of(teams.computeIfAbsent(player.getUUID(), id -> new Team(id, false)));
    }

    public synchronized Team createParty(ServerPlayer owner) {
        Team party = new Team(owner.getUUID(), true);
        teams.put(owner.getUUID(), party);
        TeamEvent.PLAYER_CHANGED.post(new PlayerChangedTeamEvent(owner));
        return party;
    }

    public synchronized void joinParty(Team party, ServerPlayer player) {
        party.members.add(player.getUUID());
        teams.put(player.getUUID(), party);
        TeamEvent.PLAYER_CHANGED.post(new PlayerChangedTeamEvent(player));
        TeamEvent.PLAYER_JOINED_PARTY.post(new PlayerJoinedPartyTeamEvent(player));
    }

    public synchronized void addAlly(Team team, UUID ally) {
        team.allies.add(ally);
        TeamEvent.ADD_ALLY.post(new TeamAllyEvent());
    }

    public synchronized void removeAlly(Team team, UUID ally) {
        team.allies.remove(ally);
        TeamEvent.REMOVE_ALLY.post(new TeamAllyEvent());
    }
}
