package com.sellalia.common.util;

import java.util.ArrayList;

/** Abstract generic class to support object reuse. This pool uses FILO ordering. */
public abstract class ObjectPool<T>
{
    public ArrayList<T> pool = new ArrayList<T>();

    public abstract T createInstance();

    /** Acquire an instance from the FILO stack, or create a new one if the stack is empty. */
    public final T acquire()
    {
        T result = null;
        synchronized (this)
        {
            // Takes the last element, so the most recently added instance is reused first.
            // createInstance runs outside the lock, and a null entry also causes creation.
            if (!pool.isEmpty())
                result = pool.remove(pool.size()-1);
        }
        return result == null ? createInstance() : result;
    }
}
