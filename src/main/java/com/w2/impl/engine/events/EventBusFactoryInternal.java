/*
 * Hands out one EventBus per robot id, built lazily and kept in a static map, so every caller
 * asking for the same id gets the same bus instance for the life of the process.
 */
package com.w2.impl.engine.events;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventBusFactoryInternal {
    private static final boolean DEBUG_MODE = false;

    private static final Map<Integer, EventBus> busMap = new ConcurrentHashMap<>();


    public static final EventBus getRobotInternalEventBus(int robotId) {
        EventBus bus = busMap.get(robotId);
        // The first lookup runs without a lock; the class lock and the second lookup stop two
        // threads from each building a bus for the same new id.
        if (bus == null) {
            synchronized (EventBusFactoryInternal.class) {
                bus = busMap.get(robotId);
                if (bus == null) {
                    bus = EventBus.builder()
                            .eventInheritance(true)
                            .logNoSubscriberMessages(true)
                            .logNoSubscriberMessages(DEBUG_MODE)
                            .sendNoSubscriberEvent(DEBUG_MODE)
                            .build();
                }
                busMap.put(robotId, bus);
            }
        }
        return bus;
    }
}
