package com.w2.libraries.chrome.events;

import java.util.List;

/**
 * Announces completion of sound recording, contains one or more slots
 */
public class SoundRecordedSlot {
  private List<Integer> _slots;

  /**
   * The list is kept as passed, not copied, so later caller changes show through getSlots.
   */
  public SoundRecordedSlot(List<Integer> slots){
    _slots=slots;
  }

  public List<Integer> getSlots(){
    return _slots;
  }
}
