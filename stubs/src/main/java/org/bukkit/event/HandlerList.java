// Stand-in for the Bukkit API: an event's handler list (a plain holder; the stand-in host
// finds handlers through the listeners registered with the plug-in manager).
package org.bukkit.event;

public class HandlerList {
}
