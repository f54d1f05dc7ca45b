// Stand-in for FTB Teams' PlayerChangedTeamEvent (not the real class).
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.server.level.ServerPlayer;

public class PlayerChangedTeamEvent extends PlayerTeamEvent {
    public PlayerChangedTeamEvent(Team team, ServerPlayer player) {
        super(team, player);
    }
}
