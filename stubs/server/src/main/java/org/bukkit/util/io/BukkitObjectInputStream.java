// Stand-in for the Bukkit API (not served by any registry): reads what BukkitObjectOutputStream wrote.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Classes resolve through the caller's class loader, which reaches the host's org.bukkit classes. */
public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
    }
}
