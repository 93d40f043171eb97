// Stand-in host: a plug-in the stand-in server provides itself (LuckPerms, PlaceholderAPI, the
// AvatarCore plug-ins); subclasses register their services in enable().
package standin.server;

import java.io.StringReader;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class StandInPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private boolean enabled;

    public StandInPlugin(String name) {
        this.description = new PluginDescriptionFile(new StringReader("name: " + name + "\nversion: stand-in"));
    }

    @Override public String getName() { return description.getName(); }
    @Override public Logger getLogger() { return Logger.getLogger(getName()); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public boolean isEnabled() { return enabled; }

    /** Switches the plug-in on or off; enable() and disable() do its work. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) enable();
        else disable();
    }

    protected void enable() {}
    protected void disable() {}
}
