package com.w2.libraries.chrome.events;

/**
 * Triggers dialog with privacy policy
 */
public class PrivacyDialogShow implements WWEvent {
  /**
   * Read statically; the event itself carries no per-instance data for subscribers.
   */
  public static final String PRIVACY_URL = "https://www.vendor.example/privacy";
}
