// Stand-in for FTB Teams' PlayerChangedTeamEvent (not the real class).
package dev.ftb.mods.ftbteams.api.event;

import net.minecraft.server.level.ServerPlayer;

public class PlayerChangedTeamEvent extends PlayerTeamEvent {
    public PlayerChangedTeamEvent(ServerPlayer player) {
        super(player);
    }
}
