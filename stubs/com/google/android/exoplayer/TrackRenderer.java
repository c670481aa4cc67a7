/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.TrackRenderer (a component that renders
 * one track; here it only marks the type).
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer
{
}
