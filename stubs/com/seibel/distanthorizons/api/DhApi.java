// Stand-in for Distant Horizons' DhApi (not the real class): the event bindings and the network
// protocol number.
package com.seibel.distanthorizons.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DhApi {
    /** The protocol number this DH speaks on the network. */
    private static final int NETWORK_PROTOCOL_VERSION = 1;

    public static final Events events = new Events();

    private DhApi() {}

    public static int getNetworkProtocolVersion() {
        return NETWORK_PROTOCOL_VERSION;
    }

    /** Handlers bound per event class. */
    public static final class Events {
        private final Map<Class<?>, List<Object>> handlers = new ConcurrentHashMap<>();

        private Events() {}

        public <T> void bind(Class<T> event, T handler) {
            handlers.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(handler);
        }

        /** The handlers bound to this event class, in binding order (used by DH to fire it). */
        public <T> List<T> getHandlers(Class<T> event) {
            return handlers.getOrDefault(event, List.of()).stream().map(event::cast).toList();
        }
    }
}
