// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec: typed, ranged config values read from a small .toml file.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Reads the file (sections and key = value lines), clamps bad values to defaults and rewrites it when needed. */
    public void load(Path file) {
        Map<String, String> read = new HashMap<>();
        boolean rewrite = !Files.exists(file);
        if (!rewrite) {
            try {
                String section = "";
                for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String line = raw.strip();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    if (line.startsWith("[") && line.endsWith("]")) {
                        section = line.substring(1, line.length() - 1).strip() + ".";
                    } else if (line.contains("=")) {
                        int eq = line.indexOf('=');
                        // A trailing # comment after a value stays part of the text here, so that
                        // value fails to parse and is reset, whereas a full TOML reader such as
                        // Forge's drops the comment.
                        read.put(section + line.substring(0, eq).strip(), line.substring(eq + 1).strip());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (ConfigValue<?> value : values) {
            rewrite |= !value.set(read.get(value.path));
        }
        if (rewrite) save(file);
    }

    private void save(Path file) {
        StringBuilder out = new StringBuilder();
        String section = "";
        for (ConfigValue<?> value : values) {
            int dot = value.path.lastIndexOf('.');
            String valueSection = dot < 0 ? "" : value.path.substring(0, dot);
            if (!valueSection.equals(section)) {
                section = valueSection;
                out.append('\n').append('[').append(section).append("]\n");
            }
            String indent = section.isEmpty() ? "" : "\t";
            if (value.comment != null) out.append(indent).append("#").append(value.comment).append('\n');
            out.append(indent).append("#Range: ").append(value.min).append(" ~ ").append(value.max).append('\n');
            out.append(indent).append(value.path.substring(dot + 1)).append(" = ").append(value.get()).append('\n');
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out.toString().stripLeading(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, min, max, takeComment()));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, min, max, takeComment()));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private String takeComment() {
            String c = comment;
            comment = null;
            return c;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T extends Comparable<T>> {
        private final String path;
        private final T defaultValue;
        private final T min;
        private final T max;
        private final String comment;
        private final Function<String, T> parser;
        private T value;

        ConfigValue(String path, T defaultValue, T min, T max, String comment, Function<String, T> parser) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            this.comment = comment;
            this.parser = parser;
        }

        /** The loaded value, or the default while no config is loaded. */
        public T get() {
            return value != null ? value : defaultValue;
        }

        /** Sets from text; false (and the default) when absent, unreadable or out of range. */
        boolean set(String text) {
            value = null;
            if (text == null) return false;
            try {
                T parsed = parser.apply(text);
                // An out-of-range number falls back to the default here; Forge's range correction
                // moves such a value to the nearest bound instead.
                if (parsed.compareTo(min) < 0 || parsed.compareTo(max) > 0) return false;
                value = parsed;
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, min, max, comment, Integer::valueOf);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, min, max, comment, Double::valueOf);
        }
    }
}
