/*
 * Declares the mod's two configuration specs: a server spec with the exploration-sync and
 * terrain-sharing rules, and a client spec with painting, caching and fetch settings. Both are
 * built once in the static initializer, so every value handle is final and set before MapHorizons
 * registers SERVER_SPEC and MapHorizonsClient registers CLIENT_SPEC. Callers read live values
 * through get(). A server reload makes every connected player get a full resend and resets the
 * bandwidth buckets. A client reload clears the colour caches.
 */
package com.welnetix.maphorizons;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {

    /**
     * Picks where painted colours come from. The client spec defaults to XAERO through defineEnum
     * below.
     */
    public enum ColorMode { XAERO, DH }

    /**
     * Assigned only after every server entry has been defined on builder s, so all of the entries
     * belong to this spec.
     */
    public static final ModConfigSpec SERVER_SPEC;

    // Server side.
    public static final ModConfigSpec.BooleanValue TEAM_SCOPED;
    public static final ModConfigSpec.BooleanValue SHARE_WITH_ALLIES;
    public static final ModConfigSpec.BooleanValue SHOW_UNEXPLORED_TERRAIN;
    public static final ModConfigSpec.IntValue SYNC_INTERVAL_SECONDS;
    public static final ModConfigSpec.BooleanValue SHARE_TERRAIN;
    /**
     * The per-player default of 512 KB/s and the global default of 4096 KB/s let eight players
     * draw their full share at the same time before the global limit binds.
     */
    public static final ModConfigSpec.IntValue SHARE_KBPS;
    public static final ModConfigSpec.IntValue SHARE_GLOBAL_KBPS;

    /**
     * Built from its own builder, so client-only entries stay out of the server spec.
     */
    public static final ModConfigSpec CLIENT_SPEC;

    public static final ModConfigSpec.BooleanValue ENABLED;
    /**
     * At about 1 MB per region, the default of 48 holds roughly 48 MB, and the upper bound of 256
     * allows roughly 256 MB.
     */
    public static final ModConfigSpec.IntValue CACHE_REGIONS;
    public static final ModConfigSpec.DoubleValue SHADE_STRENGTH;
    /**
     * ExploredClient.allowed and anyAllowed return this value directly whenever no exploration
     * payload or negotiated channel has shown the mod on the server.
     */
    public static final ModConfigSpec.BooleanValue PAINT_WITHOUT_SERVER;
    /**
     * The default of 16384 blocks is 32 regions of 512 blocks in each direction. The lower bound
     * of 512 is one region.
     */
    public static final ModConfigSpec.IntValue FETCH_MAX_DISTANCE;
    public static final ModConfigSpec.BooleanValue DEBUG_LOGGING;
    public static final ModConfigSpec.EnumValue<ColorMode> COLOR_MODE;

    static {
        // Each define call returns a handle bound to this builder. The handles only become usable
        // once build() has produced SERVER_SPEC.
        ModConfigSpec.Builder s = new ModConfigSpec.Builder();
        TEAM_SCOPED = s
                .comment("Opt-in restriction (needs FTB Teams): only paint what your team explored.",
                        "False (default) = no team restriction.")
                .define("teamScoped", false);
        SHARE_WITH_ALLIES = s
                .comment("With teamScoped: also paint what FTB Teams allies explored. False = your own team only.")
                .define("shareWithAllies", true);
        SHOW_UNEXPLORED_TERRAIN = s
                .comment("Paint terrain nobody has explored. Default true with teamScoped=false = paint everything",
                        "your Distant Horizons has (full atlas). False = only what players explored.",
                        "Warning: with team scoping this reveals where other teams have been; the unpainted gaps",
                        "trace their trails and bases.")
                .define("showUnexploredTerrain", true);
        SYNC_INTERVAL_SECONDS = s
                .comment("Seconds between exploration syncs.")
                .defineInRange("syncIntervalSeconds", 5, 1, 300);
        SHARE_TERRAIN = s
                .comment("Send players the server's Distant Horizons terrain for areas they may see but have not loaded",
                        "themselves (needs Distant Horizons on the server). Team mode: the team's (and allies') exploration.",
                        "Otherwise everyone's exploration is fetchable by everyone.",
                        "Sharing works per 64x64-block section, so it can reveal up to ~48 blocks past the explored edge.")
                .define("shareTerrain", true);
        SHARE_KBPS = s
                .comment("Terrain sharing bandwidth per player, KB/s.")
                .defineInRange("shareKBps", 512, 16, 65536);
        SHARE_GLOBAL_KBPS = s
                .comment("Terrain sharing bandwidth for all players together, KB/s.")
                .defineInRange("shareGlobalKBps", 4096, 16, 1048576);
        SERVER_SPEC = s.build();

        // A second builder, so the client entries form a separate spec that is registered as
        // CLIENT_SPEC.
        ModConfigSpec.Builder c = new ModConfigSpec.Builder();
        ENABLED = c.define("enabled", true);
        COLOR_MODE = c
                .comment("XAERO: Xaero's top-face texture colours, biome tints and see-through water, to match explored",
                        "terrain. DH: Distant Horizons' own colours (whole-model average).")
                .defineEnum("colorMode", ColorMode.XAERO);
        CACHE_REGIONS = c
                .comment("512x512-block regions of colours kept in memory (~1 MB each).")
                .defineInRange("cacheRegions", 48, 4, 256);
        SHADE_STRENGTH = c
                .comment("Height shading against the north/west neighbours, 0 = flat, 1 = about Xaero's slopes.")
                .defineInRange("shadeStrength", 1.0, 0.0, 2.0);
        PAINT_WITHOUT_SERVER = c
                .comment("On servers without MapHorizons, paint all Distant Horizons data.")
                .define("paintWithoutServer", true);
        FETCH_MAX_DISTANCE = c
                .comment("Only fetch shared terrain within this many blocks of you.")
                .defineInRange("fetchMaxDistance", 16384, 512, 1_000_000);
        DEBUG_LOGGING = c
                .comment("Log each painted region (sections indexed / empty / columns) to latest.log.")
                .define("debugLogging", false);
        CLIENT_SPEC = c.build();
    }

    /**
     * Holder of static spec handles only; never instantiated.
     */
    private Config() {}
}
