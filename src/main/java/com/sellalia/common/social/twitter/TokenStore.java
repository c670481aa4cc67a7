/*
 * Contract for persisting an OAuth token and secret pair.
 */
package com.sellalia.common.social.twitter;

public interface TokenStore {
    void save(String[] tokens);
}
