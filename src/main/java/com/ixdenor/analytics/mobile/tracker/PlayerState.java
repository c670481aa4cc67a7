/*
 * Values a player tracker's state takes: not started, paused, playing, stopped, completed.
 */
package com.ixdenor.analytics.mobile.tracker;

public enum PlayerState {UNINITIALIZED, PAUSED, PLAYING, STOPPED, COMPLETED}
