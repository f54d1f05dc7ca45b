// Stand-in for FTB Teams' PlayerLoggedInAfterTeamEvent (not the real class).
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.server.level.ServerPlayer;

public class PlayerLoggedInAfterTeamEvent extends PlayerTeamEvent {
    public PlayerLoggedInAfterTeamEvent(Team team, ServerPlayer player) {
        super(team, player);
    }
}
