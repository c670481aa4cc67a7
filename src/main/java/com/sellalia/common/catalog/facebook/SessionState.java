package com.sellalia.common.catalog.facebook;

/**
 * Holds the Facebook session state
 */
public final class SessionState {

  /**
   * FacebookSession sets this to null after a successful logout.
   */
  static SessionState instance;

  public static int sessionState;

  public static int sessionCode;
}
