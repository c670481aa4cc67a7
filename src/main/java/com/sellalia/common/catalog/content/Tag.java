/*
 * Serializable wrapper for one string value, where two tags are equal when they are the same
 * instance or share a non-null value.
 */
package com.sellalia.common.catalog.content;

import java.io.Serializable;

public final class Tag implements Serializable {
    public String value;

    @Override
    public final boolean equals (Object o) {
        if(o == this)
            return true;
        final String v;
        if(o == null || o.getClass() != this.getClass())
            v = null;
        else
            v = ((Tag) o).value;
        // A null value on either side gives false, so two distinct tags with null values are
        // unequal.
        return v != null && v.equals(value);
    }
}
