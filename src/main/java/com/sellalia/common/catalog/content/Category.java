/*
 * Plain holder for a category name in one public, mutable field.
 */
package com.sellalia.common.catalog.content;

public class Category {
    public String name;
}
