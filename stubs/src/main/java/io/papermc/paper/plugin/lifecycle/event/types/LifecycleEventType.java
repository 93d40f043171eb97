// Stand-in for the Paper API: a kind of lifecycle event (O: who may register for it).
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public final class LifecycleEventType<O, E extends LifecycleEvent> {
}
