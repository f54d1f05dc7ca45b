// Stand-in for FTB Teams' TeamRank (not the real enum), lowest first.
package dev.ftb.mods.ftbteams.api;

public enum TeamRank {
    NONE, ALLY, MEMBER, OWNER;

    public boolean isAllyOrBetter() {
        return compareTo(ALLY) >= 0;
    }
}
