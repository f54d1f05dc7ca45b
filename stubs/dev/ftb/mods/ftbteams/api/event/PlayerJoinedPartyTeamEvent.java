// Stand-in for FTB Teams' PlayerJoinedPartyTeamEvent (not the real class).
package dev.ftb.mods.ftbteams.api.event;

import net.minecraft.server.level.ServerPlayer;

public class PlayerJoinedPartyTeamEvent extends PlayerTeamEvent {
    public PlayerJoinedPartyTeamEvent(ServerPlayer player) {
        super(player);
    }
}
