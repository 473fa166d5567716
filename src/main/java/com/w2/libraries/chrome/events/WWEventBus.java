package com.w2.libraries.chrome.events;

import de.greenrobot.event.EventBus;

/**
 * Event bus instance used throughout the project.
 */
public class WWEventBus {

  /**
   * Returns the library default bus so callers share one instance.
   */
  public static EventBus getInstance() {
    EventBus bus = EventBus.getDefault();
    // A fallback bus made here is not stored, so each such call gets its own instance.
    if (bus == null) {
      bus = new EventBus();
    }

    return bus;
  }
}
