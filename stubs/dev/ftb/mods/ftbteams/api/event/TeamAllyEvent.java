// Stand-in for FTB Teams' TeamAllyEvent (not the real class).
package dev.ftb.mods.ftbteams.api.event;

public class TeamAllyEvent extends TeamEvent {
}
