/*
 * Declares a final class with no members defined here.
 */
package com.ixdenor.analytics.mobile.tracker;

public final class Constants {
}
