// Stand-in for FTB Teams' events about one player (not the real class).
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.server.level.ServerPlayer;

public abstract class PlayerTeamEvent extends TeamEvent {
    private final ServerPlayer player;

    protected PlayerTeamEvent(Team team, ServerPlayer player) {
        super(team);
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
