// Stand-in for FTB Teams' PlayerJoinedPartyTeamEvent (not the real class).
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.server.level.ServerPlayer;

public class PlayerJoinedPartyTeamEvent extends PlayerTeamEvent {
    public PlayerJoinedPartyTeamEvent(Team team, ServerPlayer player) {
        super(team, player);
    }
}
