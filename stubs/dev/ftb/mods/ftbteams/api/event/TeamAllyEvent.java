// Stand-in for FTB Teams' TeamAllyEvent (not the real class).
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;

public class TeamAllyEvent extends TeamEvent {
    public TeamAllyEvent(Team team) {
        super(team);
    }
}
