package com.sellalia.common.network;

/**
 * Runnable identified by a key; its outcome is read through getResult() after it runs.
 */
public interface PooledRequest extends Runnable {

    /**
     * Return the key of the request
     * @return the key
     */
    public String getKey();

    /**
     * Return the result of the request
     * @return request result
     */
    public Object getResult();

}
