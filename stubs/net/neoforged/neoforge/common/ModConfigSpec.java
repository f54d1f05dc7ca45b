// Stand-in for NeoForge's ModConfigSpec (not the real class): values that hold their defaults
// and can be set. Comments and ranges describe the config file, which this stand-in has none of.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class Builder {
        public Builder comment(String... lines) {
            return this;
        }

        public BooleanValue define(String path, boolean def) {
            return new BooleanValue(def);
        }

        /**
         * min and max are ignored; no value is ever clamped or reset to the range here.
         */
        public IntValue defineInRange(String path, int def, int min, int max) {
            return new IntValue(def);
        }

        public DoubleValue defineInRange(String path, double def, double min, double max) {
            return new DoubleValue(def);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E def) {
            return new EnumValue<>(def);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec();
        }
    }

    public static class ConfigValue<T> {
        private final T def;
        private volatile T value;

        ConfigValue(T def) {
            this.def = def;
            this.value = def;
        }

        /**
         * Returns the default unloaded; the game throws before its config loads.
         */
        public T get() {
            return value;
        }

        public T getDefault() {
            return def;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) {
            super(def);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int def) {
            super(def);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double def) {
            super(def);
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(E def) {
            super(def);
        }
    }
}
