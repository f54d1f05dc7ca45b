// Stand-in for FTB Teams' PlayerLeftPartyTeamEvent (not the real class).
package dev.ftb.mods.ftbteams.api.event;

import net.minecraft.server.level.ServerPlayer;

public class PlayerLeftPartyTeamEvent extends PlayerTeamEvent {
    public PlayerLeftPartyTeamEvent(ServerPlayer player) {
        super(player);
    }
}
