// Stand-in for the Bukkit API (not served by any registry): a YAML file configuration on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** Block style, two-space indent, unicode kept; "" when empty. */
    @Override
    public String saveToString() {
        if (map.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        options.setSplitLines(false);
        return new Yaml(options).dump(toMap());
    }

    /** Replaces the contents; a YAML error or a non-map document throws and leaves them as they were. */
    @Override
    public void load(Reader reader) throws IOException {
        Object root;
        try {
            root = new Yaml().load(reader);
        } catch (YAMLException e) {
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) throw new IOException("Top level is not a map");
        map.clear();
        if (root != null) ((Map<?, ?>) root).forEach((key, value) -> map.put(String.valueOf(key), copy(value)));
    }

    /** Never throws: a missing file gives an empty configuration, a broken one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.load(file);
        } catch (IOException e) {
            Logger.getLogger("Bukkit").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    /** Like loadConfiguration(File), for a reader. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException e) {
            Logger.getLogger("Bukkit").severe("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }
}
