/*
 * Holds the string keys for chrome analytics: event names and the parameter names that go with
 * them, grouped by area such as app referral, robot connection, firmware and resource updates,
 * first-time experience, crashes, unhandled throwables and localization. The class has no state
 * and no methods; every member is a public static final String initialised from a literal. Java
 * copies such constants into the code that reads them, so callers must be recompiled when a value
 * changes. The string value, not the constant's name, is the key text, and string comparison is
 * case-sensitive.
 */
package com.w2.libraries.chrome.flurry;

/**
 * Constants for the chrome flurry analytics
 *
 *
 */
public class ChromeUsageConstants {

  /**** App referral flurry event ****/
  public static final String APP_REFERRAL_LOCATION = "app_referral_location";
  /**
   * These referral values share the app_referral_ prefix with the location key above, so a prefix
   * search on the string text finds the whole group.
   */
  public static final String APP_REFERRAL_SMALL_SHOW = "app_referral_small_show";
  public static final String APP_REFERRAL_BIG_SHOW = "app_referral_big_show";
  public static final String APP_REFERRAL_BIG_CLOSE = "app_referral_big_close";
  public static final String APP_REFERRAL_APPSTORE = "app_referral_appstore";
  public static final String APP_REFERRAL_CLICK_BLOCKLY = "app_referral_click_blockly";
  public static final String APP_REFERRAL_INSTALLED = "app_referral_installed";
  public static final String APP_REFERRAL_CLICK_WONDER = "app_referral_click_wonder";

  /**** State flurry events ****/
  public static final String ROBOT_MANAGEMENT_VIEW_STATE_UNHANDLED = "robot_management_view_state_unhandled";
  /**
   * Paired with ROBOT_MANAGEMENT_VIEW_STATE_UNHANDLED above: both are lowercase and end in
   * _state_unhandled.
   */
  public static final String AUTO_CONNECT_STATE_UNHANDLED = "auto_connect_state_unhandled";

  /**** Robot connection events ****/
  public static final String SESSION_STARTED = "SESSION_STARTED";
  /**
   * Connection event names in this block are upper case and equal to their constant names, unlike
   * most keys here, so the constant name and the key text can be searched interchangeably.
   */
  public static final String ROBOT_DISCOVERED = "ROBOT_DISCOVERED";
  public static final String ROBOT_CONNECTED = "ROBOT_CONNECTED";
  public static final String ROBOT_DISCONNECTED = "ROBOT_DISCONNECTED";
  public static final String ROBOT_CONNECTION_FAILED = "ROBOT_CONNECTION_FAILED";
  public static final String ROBOT_DENIED_CAPACITY = "ROBOT_DENIED_CAPACITY";


  /**
   * The PARAMETER_ values from here on are lowercase keys, and several are shorter than their
   * constant names; for example, PARAMETER_APPLICATION_NAME holds app_name.
   */
  public static final String PARAMETER_EVENT_ID = "event_id";
  public static final String PARAMETER_EVENT_TYPE = "event_type";
  public static final String PARAMETER_SESSION_ID = "session_id";
  public static final String PARAMETER_APP_VERSION = "app_version";
  public static final String PARAMETER_APP_IDENTIFIER = "app_identifier";
  public static final String PARAMETER_APP_BUILD = "app_build";
  public static final String PARAMETER_APPLICATION_NAME = "app_name";
  public static final String PARAMETER_CURRENT_STATE = "current_state";
  /**
   * The key text is connection_seconds; the word bluetooth appears only in the constant name.
   */
  public static final String PARAMETER_BLUETOOTH_SESSION_SECONDS = "connection_seconds";
  public static final String PARAMETER_VERSION_API = "version_api";
  public static final String PARAMETER_VERSION_CHROME = "version_chrome";
  public static final String PARAMETER_CONTROLLER_OS = "controller_os";
  public static final String PARAMETER_CONTROLLER_OS_VERSION = "controller_os_version";
  public static final String PARAMETER_CONTROLLER_ID = "controller_id";
  public static final String PARAMETER_CONTROLLER_MODEL = "controller_model";
  public static final String PARAMETER_ROBOT_TOTAL_CONNECTED = "robot_total_connected";
  public static final String PARAMETER_DEVICE_ROBOT_CAPACITY = "device_robot_capacity";
  public static final String PARAMETER_ROBOT_SERIAL_HASH = "robot_serial_hash";
  public static final String PARAMETER_ROBOT_TYPE = "robot_type";
  public static final String PARAMETER_DEVICE_MODEL = "device_model";
  public static final String PARAMETER_ROBOT_FIRMWARE = "robot_firmware";
  public static final String PARAMETER_ROBOT_CONNECTION_STATE = "robot_connection_state";
  //Firmware specific
  public static final String PARAMETER_FIRMWARE_RESOURCE_OPERATION_INDEX = "firmware_resource_operation_index";
  /**
   * Holds firmware_app_version; the word cached is only in the constant name, so a search on the
   * key text must use the shorter form.
   */
  public static final String PARAMETER_FIRMWARE_APP_CACHED_VERSION = "firmware_app_version";
  public static final String PARAMETER_FIRMWARE_SERVER_VERSION = "firmware_server_version";
  /**
   * The three server request keys share the firmware_server_request_url_ prefix and differ only in
   * the suffix resp, status or throwable.
   */
  public static final String PARAMETER_SERVER_REQUEST_DOWNLOAD_URL_RESP = "firmware_server_request_url_resp";
  public static final String PARAMETER_SERVER_REQUEST_DOWNLOAD_URL_STATUS = "firmware_server_request_url_status";
  public static final String PARAMETER_SERVER_REQUEST_DOWNLOAD_URL_THROWABLE = "firmware_server_request_url_throwable";
  public static final String PARAMETER_FIRMWARE_UPDATE_TRANSFER_DURATION = "firmware_update_transfer_duration";

  //Resource specific
  public static final String PARAMETER_RESOURCE_SERVER_VERSION = "resource_server_version";
  /**
   * Holds resource_app_version, in the same form as PARAMETER_FIRMWARE_APP_CACHED_VERSION; again,
   * cached appears only in the constant name.
   */
  public static final String PARAMETER_RESOURCE_APP_CACHED_VERSION = "resource_app_version";

  /****** FIRMWARE RESOURCE OPERATION FLURRY EVENTS *******/
  public static final String FIRMWARE_SERVER_REQUEST_DOWNLOAD_URL = "firmware_server_request_url";
  public static final String FIRMWARE_SERVER_REQUEST_DOWNLOAD_URL_FAILURE = "firmware_server_request_url_failure";
  public static final String FIRMWARE_SERVER_DOWNLOAD_START = "firmware_server_download_start";
  public static final String FIRMWARE_SERVER_DOWNLOAD_SUCCESS = "firmware_server_download_success";
  public static final String FIRMWARE_REOURCE_UPDATE_SUCCESS = "firmware_resource_update_success";
  public static final String FIRMWARE_RESOURCE_UPDATE_FAILED = "firmware_resource_update_failed";
  /**
   * The transfer start and completed keys use the shortened prefix fwresource_ in their text,
   * unlike the firmware_resource_ keys beside them.
   */
  public static final String FIRMWARE_RESOURCE_UPDATE_TRANSFER_START = "fwresource_update_transfer_start";
  public static final String FIRMWARE_RESOURCE_UPDATE_TRANSFER_COMPLETED = "fwresource_update_transfer_completed";


  //////Flurry App User Experience Events//////
  public static final String CHROME_FTUE = "CHROME_FTUE";
  /**
   * These user experience event names are upper case and equal to their constant names, like the
   * connection events above.
   */
  public static final String CHROME_SETTINGS_BTN = "CHROME_SETTINGS_BTN";
  public static final String CHROME_CONFIG_NAME = "CHROME_CONFIG_NAME";
  public static final String CHROME_CONFIG_COLOR = "CHROME_CONFIG_COLOR";
  public static final String CHROME_CONFIG_ANIM = "CHROME_CONFIG_ANIM";
  //Parameters for events with parameters
  public static final String PARAMETER_IS_FTUE = "is_ftue";
  public static final String PARAMETER_ROBOT_CONFIG_COLOR = "color";
  public static final String PARAMETER_ROBOT_CONFIG_ANIM = "anim";

  //////FTUE flurry events//////
  public static final String CHROME_FTUE_VIDEO_LOADED = "CHROME_FTUE_VIDEO_LOADED";


  public static final String PARAMETER_MANAGER_SESSION = "manager_session";

  ////// Crash flurry event/////
  public static final String VALUE_CRASH_PARAMETER_NAME = "crash_log";
  /**
   * The crash pair breaks the naming pattern: the VALUE_ constant holds crash_log and the
   * PARAMETER_ constant holds full_text.
   */
  public static final String PARAMETER_ROBOT_CRASH_LOG = "full_text";

  ///// Throwable Events and Parameters //////
  public static final String PARAMETER_UNHANDLED_THROWABLE_TYPE = "unhandled_throwable_type";
  /**
   * The type, stack and message keys share the unhandled_throwable_ prefix;
   * PARAMETER_UNHANDLED_TRIGGER holds unhandled_trigger, without that prefix.
   */
  public static final String PARAMETER_UNHANDLED_THROWABLE_STACK = "unhandled_throwable_stack";
  public static final String PARAMETER_UNHANDLED_THROWABLE_MSG = "unhandled_throwable_msg";
  public static final String PARAMETER_UNHANDLED_TRIGGER = "unhandled_trigger";
  /**
   * Event names whose text ends in _unhandled_throwable, as does
   * FIRMWARE_RESOURCE_UPDATE_START_UNHANDLED_THROWABLE below.
   */
  public static final String FIRMWARE_SERVER_URL_UNHANDLED_THROWABLE = "firmware_server_url_unhandled_throwable";
  public static final String FIRMWARE_UPDATE_START_DFU_UNHANDLED_THROWABLE = "firmware_update_start_dfu_unhandled_throwable";
  ///// Resources Update States///////
  public static final String FW_RS_UPDATE_UNHANDLED_STATE = "fw_rs_update_unhandled_state";
  public static final String FIRMWARE_RESOURCE_UPDATE_START_UNHANDLED_THROWABLE = "firmware_resource_update_start_unhandled_throwable";
  /**
   * These transfer keys use the firmware_update_ prefix, so their text stays distinct from the
   * fwresource_update_transfer_ keys above.
   */
  public static final String FIRMWARE_UPDATE_TRANSFER_START = "firmware_update_transfer_start";
  public static final String FIRMWARE_UPDATE_TRANSFER_COMPLETED = "firmware_update_transfer_completed";

  ///// Firmware Update Status ////////
  public static final String FIRMWARE_UPDATE_START_DFU = "firmware_update_start_dfu";
  public static final String FIRMWARE_UPDATE_START = "firmware_update_start";
  public static final String FIRMWARE_UPDATE_CANCELLED = "firmware_update_cancelled";
  /**
   * Although it sits among firmware update event names, this is a PARAMETER_ key whose text is
   * update_fail_trigger.
   */
  public static final String PARAMETER_UPDATE_FAILURE_TRIGGER = "update_fail_trigger";

  ////localization
  public static final String LOCA_LOOKUP_LANG_LOADED = "LOCA_LOOKUP_LANG_LOADED";
  /**
   * Localization event names are upper case and start with LOCA_LOOKUP_, while the LOCA_ parameter
   * keys below are lowercase.
   */
  public static final String LOCA_LOOKUP_LANG_UNKNOWN = "LOCA_LOOKUP_LANG_UNKNOWN";
  public static final String LOCA_LOOKUP_STRING_MISS = "LOCA_LOOKUP_STRING_MISS";
  /**
   * Holds device_lang; LOCA_RBT_LANG below holds robot_lang, so the device language and the robot
   * language have separate keys.
   */
  public static final String LOCA_LANG = "device_lang";
  public static final String LOCA_RBT_LANG = "robot_lang";
  /**
   * The key text is load_from_resource.
   */
  public static final String LOCA_LOAD_FROM_SOURCE = "load_from_resource";
  public static final String LOCA_COMPONENT = "component";
  public static final String LOCA_MISSING_KEY = "missing_string";
  /**
   * The from and to keys share the robot_lang_ prefix of LOCA_RBT_LANG and differ only in the
   * final word.
   */
  public static final String LOCA_RBT_LANG_CHANGE_FROM = "robot_lang_from";
  public static final String LOCA_RBT_LANG_CHANGE_TO = "robot_lang_to";

  /**
   * These are upper-case event names equal to their constant names, in contrast to the lowercase
   * LOCA_ keys above.
   */
  public static final String LOCA_RBT_LANG_CHANGE = "LOCA_RBT_LANG_CHANGE";
  public static final String LOCA_LATER_BUTTON = "LOCA_LATER_BUTTON";

}
