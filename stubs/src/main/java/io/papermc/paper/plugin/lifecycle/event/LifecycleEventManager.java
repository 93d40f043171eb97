// Stand-in for the Paper API: where a plug-in registers lifecycle event handlers.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public interface LifecycleEventManager<O> {
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, E> eventType, LifecycleEventHandler<? super E> handler);
}
