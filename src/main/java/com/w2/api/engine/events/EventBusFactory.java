/*
 * Hands out lazily created greenrobot EventBus instances: one shared system bus and one bus per
 * robot id, each built with the same settings.
 */
package com.w2.api.engine.events;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventBusFactory {

    //
    // Fields
    //

    private static final boolean DEBUG_MODE = false;

    private static volatile EventBus systemBus;

    private static final Map<Integer, EventBus> busMap = new ConcurrentHashMap<>();

    //
    // Public methods
    //

    public static final EventBus getSystemBus() {
        // Double-checked locking; systemBus is volatile, so a thread that skips the lock still
        // sees a fully built bus.
        if (systemBus == null) {
            synchronized (EventBusFactory.class) {
                if (systemBus == null) {
                    // Event inheritance lets a subscriber to a supertype such as RobotEvent
                    // receive each subclass event. Posts with no subscriber are neither logged nor
                    // re-posted as NoSubscriberEvent.
                    systemBus = EventBus.builder()
                            .eventInheritance(true)
                            .logSubscriberExceptions(!DEBUG_MODE)
                            .logNoSubscriberMessages(false)
                            .sendNoSubscriberEvent(false)
                            .build();
                }
            }
        }

        return systemBus;
    }

    public static final EventBus getRobotEventBus(int robotId) {
        EventBus bus = busMap.get(robotId);
        if (bus == null) {
            synchronized (EventBusFactory.class) {
                // Rechecked under the class lock, so two threads asking for the same id end up
                // sharing one bus.
                bus = busMap.get(robotId);
                if (bus == null) {
                    bus = EventBus.builder()
                            .eventInheritance(true)
                            .logSubscriberExceptions(!DEBUG_MODE)
                            .logNoSubscriberMessages(false)
                            .sendNoSubscriberEvent(false)
                            .build();
                }

                busMap.put(robotId, bus);
            }
        }

        return bus;
    }
}
