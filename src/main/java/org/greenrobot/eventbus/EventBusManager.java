package org.greenrobot.eventbus;

/**
 * Installs the process's default EventBus. Unlike EventBusBuilder.installDefaultEventBus it may
 * run again, as each new Application does: the new bus replaces the old one.
 */
public final class EventBusManager {
    private EventBusManager() {
    }

    public static void setDefaultInstance() {
        // Locks on EventBus.class, as EventBus.getDefault does when it creates the default.
        synchronized (EventBus.class) {
            // defaultInstance is package-private, which is why this class lives in this package.
            EventBus.defaultInstance = EventBus.builder().build();
        }
    }
}
