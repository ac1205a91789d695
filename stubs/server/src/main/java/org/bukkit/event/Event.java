// Stand-in for the Bukkit API (not served by any registry): base class of events.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
