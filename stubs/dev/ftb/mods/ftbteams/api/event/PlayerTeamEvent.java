// Stand-in for FTB Teams' events about one player (not the real class).
package dev.ftb.mods.ftbteams.api.event;

import net.minecraft.server.level.ServerPlayer;

public abstract class PlayerTeamEvent extends TeamEvent {
    private final ServerPlayer player;

    protected PlayerTeamEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
