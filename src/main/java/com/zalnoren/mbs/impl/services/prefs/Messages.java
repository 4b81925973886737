/*
 * Holds the bundle name, a locale string and the message patterns used in log entries and
 * exceptions as public constants on a subclass of NLS that cannot be instantiated.
 */
package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Messages bundle used in localization procedure.
 */
public final class Messages extends NLS {
  public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.prefs.messages"; //$NON-NLS-1$
  public static final String LOCALE = "";
  
  /**
   * {0} is filled by NLS.fmt; AbstractPrefNode's constructor puts the rejected root name there.
   */
  public static final String INVALID_ROOT_NAME = "Ivalid node name: root name \"{0}\" must be \"\"";
  public static final String FAILED_DELETE_PREFS = "[Prefs][PreferencesActivator] can't delete preferences for ";
  public static final String FAIL_CONVERT = "[Prefs][PrefNode] Can't convert {0} to requested number type.";
  public static final String FAILED_DB_CLOSE = "[Prefs][PreferencesActivator] Failed to unget own DB";
  public static final String INVALID_NODE_PATH = "Incorrect path! Only root nodes can be empty strings!";
  public static final String FAILED_DB_INIT = "[Prefs][PreferencesActivator] Failed to get own DB";
  public static final String BUNDLE_NOT_USING_PREFS = "Bundle {0} not using prefs.";
  public static final String PREF_LISTENER_UNREGGED = "[PrefsEvtMan] Unregistering PreferencesListener service by bundle {0}";
  public static final String FAIL_INIT_NODE_CONSTRUCTOR = "[Prefs][PreferencesServiceImpl] Cannot init node constructor";
  /**
   * Takes two arguments in this order, key then node name, matching the call in
   * AbstractPrefNode.remove.
   */
  public static final String FAIL_TO_REMOVE = "[Prefs][PrefNode] Fail to remove key {0} in node {1} from storage";
  public static final String DB_FAIL_READ_NODE = "[Prefs][PrefNodeImpl] Error while retrieving node {0} from storage";
  public static final String PREF_LISTENER_REGGED = "[PrefsEvtMan] Registered PreferencesListener service by bundle {0}";
  public static final String INVALID_NODE_NAME_EMPTY = "Invalid node name: empty string";
  /**
   * Text of the IllegalStateException thrown by AbstractPrefNode.assertState.
   */
  public static final String NODE_REMOVED = "Node has been removed.";
  public static final String FAIL_FLUSH_USER_ROOT = "[Prefs][PreferencesServiceImpl] Can't flush user {0} root";
  public static final String DB_ERROR = "DB error !"; 
  public static final String INVALID_NODE_NAME_SLASH = "Node name \"{0}' contains illegal slash character(s)!";
  public static final String VALUE_IS_NULL = "Value is null";
  /**
   * Logged by AbstractPrefNode when passing an event to the event manager throws.
   */
  public static final String ERROR_SENDING_EVENT = "Error sending event to Preference Event Manager!";
  /**
   * Text of the BackingStoreException thrown by AbstractPrefNode.store and PrefNodeImpl when the
   * database is unavailable.
   */
  public static final String DB_NOT_AVAIL = "DB unavailable";
  public static final String INVALID_NODE_NAME_SLASH_END = "Non-root names can not end with slash!";
  public static final String FAIL_FLUSH_SYS_ROOT = "[Prefs][PreferencesServiceImpl] Can't flush system root";
  public static final String PREF_LISTENER_REMOVE_ALL = "[PrefsEvtMan] Bundle stop: removing all listeners";
  public static final String FAIL_LOAD_USERS = "[Prefs][PreferencesServiceImpl] Can't load users for {0}";
  public static final String PREF_LISTENER_REMOVED = "[PrefsEvtMan] PreferencesListener removed";
  /**
   * Logged by AbstractPrefNode.init when the event manager class cannot be loaded or instantiated.
   */
  public static final String ERROR_GETTING_INSTANCE = "Error while getting instance of com.zalnoren.mbs.listener.PreferencesNodeEventManagerImpl!";
  public static final String FAIL_CREATE_SYS_ROOT = "Error creating system root node";
  public static final String FAILED_DB_OPERATION = "[Prefs][PreferencesActivator] DB error";
  public static final String KEY_IS_NULL = "Key is null";
  public static final String DB_REMOVING_NODE = "[Prefs][PrefNodeImpl] Removing node {0}";
  public static final String FAIL_CREATE_USER_ROOT = "Error creating user {0} root node";
  public static final String DB_STORING_NODE = "[Prefs][PrefNodeImpl] Storing node {0}" ;
  public static final String PREF_LISTENER_REMOVED_ALL = "[PrefsEvtMan] Bundle stop: all listeners removed";
  public static final String PREF_LISTENER_ADDED = "[PrefsEvtMan] PreferencesListener added";
  
  /**
   * The private constructor leaves only the static constants for use.
   */
  private Messages() {
	    // cannot be instantiated
  }
}
