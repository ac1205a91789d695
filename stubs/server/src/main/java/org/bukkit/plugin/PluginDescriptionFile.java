// Stand-in for the Bukkit API (not served by any registry): the parsed plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Object loaded = new Yaml().load(in);
        if (!(loaded instanceof Map)) {
            // Bukkit throws InvalidDescriptionException here and for a missing required key,
            // whereas this stub throws IllegalArgumentException.
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        Map<String, Object> map = (Map<String, Object>) loaded;
        // The name is kept exactly as written; Bukkit also rejects names with characters other
        // than letters, digits, space, underscore, dot and dash, and turns spaces into
        // underscores.
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        Object cmds = map.get("commands");
        if (cmds instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) cmds).entrySet()) {
                Map<String, Object> props = e.getValue() instanceof Map
                        ? new LinkedHashMap<>((Map<String, Object>) e.getValue()) : new LinkedHashMap<>();
                commands.put(String.valueOf(e.getKey()), props);
            }
        }
    }

    private static String required(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return String.valueOf(value);
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public String getDescription() { return description; }

    public String getFullName() { return name + " v" + version; }

    /** Command name to its properties (aliases, usage, description, permission, ...). */
    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }

    /** A command's aliases, whether written as a list or a single string. */
    public static List<String> aliases(Map<String, Object> props) {
        List<String> result = new ArrayList<>();
        Object aliases = props.get("aliases");
        if (aliases instanceof List) {
            for (Object alias : (List<?>) aliases) {
                result.add(String.valueOf(alias));
            }
        } else if (aliases != null) {
            result.add(String.valueOf(aliases));
        }
        return result;
    }
}
