// Stand-in for FTB Teams' Team (not the real class): a player's own team or a party, with its
// members and the players it allied.
package dev.ftb.mods.ftbteams.api;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class Team {
    final UUID owner;
    final boolean party;
    final Set<UUID> members = new LinkedHashSet<>();
    final Set<UUID> allies = new HashSet<>();

    Team(UUID owner, boolean party) {
        this.owner = owner;
        this.party = party;
        members.add(owner);
    }

    public Set<UUID> getMembers() {
        return Set.copyOf(members);
    }

    public TeamRank getRankForPlayer(UUID player) {
        if (player.equals(owner)) return TeamRank.OWNER;
        if (members.contains(player)) return TeamRank.MEMBER;
        return allies.contains(player) ? TeamRank.ALLY : TeamRank.NONE;
    }
}
