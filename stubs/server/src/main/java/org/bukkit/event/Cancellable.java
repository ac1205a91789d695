// Stand-in for the Bukkit API (not served by any registry): an event a handler may cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
