/*
 * Declares an empty public class with no members.
 */
package com.sellalia.common.util;

public class UtilHolder
{
}
