/*
 * Connects FTB Teams to the explored-terrain sync. init installs a scope function that
 * ExploredSync calls per viewer and registers team events that queue full resends: a login queues
 * one for that player, and membership or ally changes queue one for everyone. Scope is the viewer,
 * the team members and, when enabled, allied players who have exploration data.
 */
package com.welnetix.maphorizons.server;

import com.welnetix.maphorizons.Config;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.event.PlayerChangedTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerJoinedPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerLeftPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerLoggedInAfterTeamEvent;
import dev.ftb.mods.ftbteams.api.event.TeamAllyEvent;
import dev.ftb.mods.ftbteams.api.event.TeamEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * FTB Teams bridge. Plugs team scope into ExploredSync and requests resends from FTB's events.
 */
public final class FtbTeamsCompat {

    private FtbTeamsCompat() {}

    public static void init() {
        // Until this runs, teamSources stays null and sourcesFor returns null, so team scoping has
        // no effect.
        ExploredSync.teamSources = FtbTeamsCompat::sources;
        TeamEvent.PLAYER_LOGGED_IN.register((PlayerLoggedInAfterTeamEvent e) -> ExploredSync.requestFull(e.getPlayer().getUUID()));
        // A change to one team alters what other viewers may see, so all online players are
        // resynced; requestFullForAll only sets a flag that the next server tick consumes.
        TeamEvent.PLAYER_CHANGED.register((PlayerChangedTeamEvent e) -> ExploredSync.requestFullForAll());
        TeamEvent.PLAYER_JOINED_PARTY.register((PlayerJoinedPartyTeamEvent e) -> ExploredSync.requestFullForAll());
        TeamEvent.PLAYER_LEFT_PARTY.register((PlayerLeftPartyTeamEvent e) -> ExploredSync.requestFullForAll());
        TeamEvent.ADD_ALLY.register((TeamAllyEvent e) -> ExploredSync.requestFullForAll());
        TeamEvent.REMOVE_ALLY.register((TeamAllyEvent e) -> ExploredSync.requestFullForAll());
        TeamEvent.DELETED.register((TeamEvent e) -> ExploredSync.requestFullForAll());
    }

    /** Self, teammates, and allies only when share-with-allies is on. */
    private static Set<UUID> sources(ServerPlayer viewer) {
        // The viewer is always in the set, so a player with no team or an unloaded manager still
        // sees their own exploration.
        var out = new HashSet<UUID>();
        out.add(viewer.getUUID());
        if (!FTBTeamsAPI.api().isManagerLoaded()) return out;
        var team = FTBTeamsAPI.api().getManager().getTeamForPlayer(viewer);
        if (team.isEmpty()) return out;
        out.addAll(team.get().getMembers());
        if (Config.SHARE_WITH_ALLIES.get()) {
            // Candidate allies are drawn only from players with exploration data, since players
            // without any add no paint; members that also pass isAllyOrBetter are already in the
            // set, so duplicates collapse.
            for (UUID p : ExploredData.get(viewer.server).players()) {
                if (team.get().getRankForPlayer(p).isAllyOrBetter()) out.add(p);
            }
        }
        return out;
    }
}
