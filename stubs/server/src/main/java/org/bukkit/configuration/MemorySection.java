// Stand-in for the Bukkit API (not served by any registry): configuration values in nested sections, by dotted path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Keys keep their insertion (file) order; a nested map is a MemorySection. */
public class MemorySection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /** The value at the path (a MemorySection for a section), or null. */
    public Object get(String path) {
        String[] keys = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof MemorySection child)) return null;
            section = child;
        }
        return section.map.get(keys[keys.length - 1]);
    }

    public boolean contains(String path) { return get(path) != null; }

    public String getString(String path) { return getString(path, null); }

    /** A scalar's text (numbers and booleans too); def if absent or a section. */
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof MemorySection ? def : value.toString();
    }

    /** The list's non-null entries as text; an empty list if the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) result.add(item.toString());
            }
        }
        return result;
    }

    /** Null removes the path; a section (or map) is copied whole. Missing parent sections are created. */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = new MemorySection();
                section.map.put(keys[i], child);
            }
            section = (MemorySection) child;
        }
        if (value == null) {
            section.map.remove(keys[keys.length - 1]);
        } else {
            section.map.put(keys[keys.length - 1], copy(value));
        }
    }

    /** Top-level keys, or with deep every section and leaf path ("a", "a.b"), in order. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        addKeys(keys, "", deep);
        return keys;
    }

    private void addKeys(Set<String> keys, String prefix, boolean deep) {
        map.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof MemorySection child) child.addKeys(keys, prefix + key + ".", true);
        });
    }

    protected static Object copy(Object value) {
        if (value instanceof MemorySection section) value = section.map;
        if (value instanceof Map<?, ?> source) {
            MemorySection section = new MemorySection();
            source.forEach((key, child) -> section.map.put(String.valueOf(key), copy(child)));
            return section;
        }
        if (value instanceof List<?> list) return new ArrayList<>(list);
        return value;
    }

    /** Plain nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof MemorySection child ? child.toMap() : value));
        return result;
    }
}
