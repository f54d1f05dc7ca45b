// Stand-in for FTB Teams' PlayerLoggedInAfterTeamEvent (not the real class).
package dev.ftb.mods.ftbteams.api.event;

import net.minecraft.server.level.ServerPlayer;

public class PlayerLoggedInAfterTeamEvent extends PlayerTeamEvent {
    public PlayerLoggedInAfterTeamEvent(ServerPlayer player) {
        super(player);
    }
}
