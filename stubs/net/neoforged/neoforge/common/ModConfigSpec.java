// Stand-in for NeoForge's ModConfigSpec: builder of typed config values backed by a TOML file.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A list of typed values, each with a dotted path, a comment and a default.
 * Reading and writing the file is done by {@code net.neoforged.fml.config.ModConfig}.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> tableComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> tableComments) {
        this.values = Collections.unmodifiableList(values);
        this.tableComments = Collections.unmodifiableMap(tableComments);
    }

    /** All values in definition order. */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** Every pushed table path, in push order, mapped to its comment (null when none). */
    public Map<List<String>, String> getTableComments() {
        return tableComments;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> tableComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        /** The comment applies to the next push or define. */
        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.addAll(split(name));
            List<String> table = List.copyOf(currentPath);
            String comment = takeComment();
            if (comment != null || !tableComments.containsKey(table)) {
                tableComments.put(table, comment);
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("pop() without matching push()");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<T>(fullPath(path), takeComment(), defaultValue,
                    raw -> type.isInstance(raw) ? (T) raw : null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), takeComment(), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), withLine(takeComment(), "Range: " + min + " ~ " + max),
                    defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), withLine(takeComment(), "Range: " + min + " ~ " + max),
                    defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            String allowed = "Allowed Values: " + String.join(", ",
                    Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants()).map(Enum::name).toList());
            return add(new EnumValue<>(fullPath(path), withLine(takeComment(), allowed), defaultValue));
        }

        /** A list value; an empty list in the file is rejected and replaced by the default. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ListValue<T>(fullPath(path), takeComment(), defaultValue,
                    newElementSupplier, elementValidator, false));
        }

        /** Same as {@link #defineList} but an empty list is a valid value. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ListValue<T>(fullPath(path), takeComment(), defaultValue,
                    newElementSupplier, elementValidator, true));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Missing pop() for " + String.join(".", currentPath));
            }
            return new ModConfigSpec(new ArrayList<>(values), new LinkedHashMap<>(tableComments));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> other : values) {
                if (other.getPath().equals(value.getPath())) {
                    throw new IllegalArgumentException("Duplicate config value " + String.join(".", value.getPath()));
                }
            }
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return full;
        }

        private String takeComment() {
            String comment = pendingComment;
            pendingComment = null;
            return comment;
        }

        private static String withLine(String comment, String line) {
            return comment == null ? line : comment + "\n" + line;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    /** One typed value. {@link #get()} returns the same instance until the value changes. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private final Function<Object, T> converter;
        private volatile T value;

        ConfigValue(List<String> path, String comment, T defaultValue, Function<Object, T> converter) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.converter = converter;
            this.defaultValue = Objects.requireNonNull(defaultValue, "default");
            if (converter.apply(defaultValue) == null) {
                throw new IllegalArgumentException("Invalid default for " + String.join(".", path) + ": " + defaultValue);
            }
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // Before any file is loaded this returns the default, while NeoForge throws an
            // IllegalStateException when a value is read before its config is loaded.
            return value;
        }

        public void set(T newValue) {
            // Only the in-memory value changes here; NeoForge also stores the new value in the
            // loaded config, so that saving the config writes it to the file.
            value = Objects.requireNonNull(newValue, "value");
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /** The comment written above the key, lines separated by '\n'; null when none. */
        public String getComment() {
            return comment;
        }

        /**
         * Stores a raw value read from a file if it is valid; returns false otherwise.
         * The current instance is kept when the new value is equal to it.
         */
        public boolean trySet(Object raw) {
            T converted = raw == null ? null : converter.apply(raw);
            if (converted == null) {
                return false;
            }
            if (!converted.equals(value)) {
                value = converted.equals(defaultValue) ? defaultValue : converted;
            }
            return true;
        }

        public void reset() {
            value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, raw -> toInt(raw, min, max));
        }

        private static Integer toInt(Object raw, int min, int max) {
            if (!(raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte)) {
                return null;
            }
            long l = ((Number) raw).longValue();
            return l >= min && l <= max ? (int) l : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, raw -> toDouble(raw, min, max));
        }

        private static Double toDouble(Object raw, double min, double max) {
            if (!(raw instanceof Number n)) {
                return null;
            }
            double d = n.doubleValue();
            return d >= min && d <= max ? d : null;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, String comment, T defaultValue) {
            super(path, comment, defaultValue, raw -> toEnum(raw, defaultValue.getDeclaringClass()));
        }

        private static <T extends Enum<T>> T toEnum(Object raw, Class<T> type) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            if (raw instanceof String s) {
                for (T constant : type.getEnumConstants()) {
                    // Names must match exactly here, while NeoForge's defineEnum by default also
                    // accepts a name written in another letter case.
                    if (constant.name().equals(s)) {
                        return constant;
                    }
                }
            }
            return null;
        }
    }

    /** A list value; loaded lists are unmodifiable. */
    public static class ListValue<T> extends ConfigValue<List<? extends T>> {
        ListValue(List<String> path, String comment, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator, boolean allowEmpty) {
            // newElementSupplier is ignored here; NeoForge keeps it so that its configuration
            // screen can create a new element when one is added to the list.
            super(path, comment, List.copyOf(defaultValue),
                    raw -> toList(raw, elementValidator, allowEmpty));
        }

        @SuppressWarnings("unchecked")
        private static <T> List<? extends T> toList(Object raw, Predicate<Object> validator, boolean allowEmpty) {
            if (!(raw instanceof List<?> list) || (list.isEmpty() && !allowEmpty)) {
                return null;
            }
            for (Object element : list) {
                if (element == null || !validator.test(element)) {
                    return null;
                }
            }
            return (List<? extends T>) List.copyOf(list);
        }
    }
}
