/*
 * Keeps up to a fixed number of objects, five by default, as a stack of weak references, so pooled
 * objects can still be garbage-collected. Access to the stack is synchronized.
 */
package com.garnovan.core.utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;

@SuppressWarnings("unchecked")
public final class SimpleWeakObjectPool<T> {

    private WeakReference<T>[] objsPool;
    private int size;

    /**
     * Position of the cursor (top) of the pool.
     */
    private int curPointer = -1;

    public SimpleWeakObjectPool(int size) {
        this.size = size;
        objsPool = (WeakReference<T>[]) Array.newInstance(WeakReference.class,
                size);
    }

    public SimpleWeakObjectPool() {
        this(5);
    }

    public synchronized T get() {
        if (curPointer != -1 && curPointer <= objsPool.length) {
            // The garbage collector may already have cleared the reference, so get can return null
            // even when an entry was taken off the stack.
            T result = objsPool[curPointer].get();
            objsPool[curPointer] = null;
            curPointer--;
            return result;
        }
        return null;
    }

    public synchronized boolean put(T newObj) {
        // Returns false when the stack is full, and the object is then not pooled.
        if (curPointer == -1 || curPointer < objsPool.length - 1) {
            curPointer++;
            objsPool[curPointer] = new WeakReference<T>(newObj);
            return true;
        }
        return false;
    }

    public synchronized void clearPool() {
        for (int i = 0; i < objsPool.length; i++) {
            if (objsPool[i] != null) {
                objsPool[i].clear();
            }
            objsPool[i] = null;
        }
        curPointer = -1;
    }

    /**
     * Reports the capacity, which is the array length, not how many entries are held.
     */
    public int size() {
        if (objsPool == null) {
            return 0;
        }
        return objsPool.length;
    }
}
