// Stand-in for FML's ModList (not the real class): the mods the host loaded.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private volatile Set<String> loaded = Set.of();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    void setLoaded(Set<String> modIds) {
        loaded = Set.copyOf(modIds);
    }
}
