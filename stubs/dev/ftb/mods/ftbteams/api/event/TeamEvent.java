// Stand-in for FTB Teams' TeamEvent (not the real class): a team event, and the hooks listeners
// register on.
package dev.ftb.mods.ftbteams.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class TeamEvent {
    public static final Hook<PlayerLoggedInAfterTeamEvent> PLAYER_LOGGED_IN = new Hook<>();
    public static final Hook<PlayerChangedTeamEvent> PLAYER_CHANGED = new Hook<>();
    public static final Hook<PlayerJoinedPartyTeamEvent> PLAYER_JOINED_PARTY = new Hook<>();
    public static final Hook<PlayerLeftPartyTeamEvent> PLAYER_LEFT_PARTY = new Hook<>();
    public static final Hook<TeamAllyEvent> ADD_ALLY = new Hook<>();
    public static final Hook<TeamAllyEvent> REMOVE_ALLY = new Hook<>();
    public static final Hook<TeamEvent> DELETED = new Hook<>();

    public static final class Hook<T> {
        private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

        public void register(Consumer<T> listener) {
            listeners.add(listener);
        }

        public void post(T event) {
            listeners.forEach(l -> l.accept(event));
        }
    }
}
