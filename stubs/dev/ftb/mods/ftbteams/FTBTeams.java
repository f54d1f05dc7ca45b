// Stand-in for the FTB Teams mod class (not the real class): loading it starts the team manager,
// and each login fires PLAYER_LOGGED_IN.
package dev.ftb.mods.ftbteams;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.TeamManager;
import dev.ftb.mods.ftbteams.api.event.PlayerLoggedInAfterTeamEvent;
import dev.ftb.mods.ftbteams.api.event.TeamEvent;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@Mod("ftbteams")
public final class FTBTeams {
    public FTBTeams(IEventBus modBus, ModContainer container) {
        FTBTeamsAPI.api().setManager(new TeamManager());
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) ->
                TeamEvent.PLAYER_LOGGED_IN.post(new PlayerLoggedInAfterTeamEvent((ServerPlayer) e.getEntity())));
    }
}
