// Stand-in for FTB Teams' PlayerLeftPartyTeamEvent (not the real class).
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.server.level.ServerPlayer;

public class PlayerLeftPartyTeamEvent extends PlayerTeamEvent {
    public PlayerLeftPartyTeamEvent(Team team, ServerPlayer player) {
        super(team, player);
    }
}
