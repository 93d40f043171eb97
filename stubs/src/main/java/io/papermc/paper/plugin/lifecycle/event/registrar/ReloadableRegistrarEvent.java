// Stand-in for the Paper API: a lifecycle event that hands out a registrar (it may fire again).
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface ReloadableRegistrarEvent<R extends Registrar> extends LifecycleEvent {
    R registrar();
}
