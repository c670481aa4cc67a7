/*
 * Final holder for a single public, mutable Date field.
 */
package com.sellalia.common.catalog.content;

import java.util.Date;

public final class DateInfo {
    public Date date;
}
