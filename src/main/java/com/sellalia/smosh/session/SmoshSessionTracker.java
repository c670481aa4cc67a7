/*
 * Adds no members to SessionTracker; MainActivity creates one for its base class constructor.
 */
package com.sellalia.smosh.session;

import com.sellalia.common.analytics.SessionTracker;

public final class SmoshSessionTracker extends SessionTracker {}
