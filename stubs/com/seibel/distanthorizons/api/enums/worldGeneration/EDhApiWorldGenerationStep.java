// Stand-in for Distant Horizons' EDhApiWorldGenerationStep (not the real class): how far a column
// was generated, in generation order.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiWorldGenerationStep {
    EMPTY(0),
    STRUCTURE_START(1),
    STRUCTURE_REFERENCE(2),
    BIOMES(3),
    NOISE(4),
    SURFACE(5),
    CARVERS(6),
    FEATURES(7),
    LIGHT(8);

    public final byte value;

    EDhApiWorldGenerationStep(int value) {
        this.value = (byte) value;
    }
}
