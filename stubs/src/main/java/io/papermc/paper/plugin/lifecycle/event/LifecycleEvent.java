// Stand-in for the Paper API: an event of a plug-in's lifecycle.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
