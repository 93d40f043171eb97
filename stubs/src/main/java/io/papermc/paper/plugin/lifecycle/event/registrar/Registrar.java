// Stand-in for the Paper API: marker of something plug-ins register into.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface Registrar {
}
