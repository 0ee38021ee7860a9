/*
 * Implements a small synchronous promise in which a value or an error is settled through resolve
 * or reject. Callbacks registered while the promise is pending are stored and run in registration
 * order when it settles, and callbacks registered afterwards run at once on the calling thread.
 * then(Consumer) and catched attach to this same promise and return it, while then(Func1) and
 * thenAny return a new promise that follows the callback's result. all combines several promises
 * into one array result.
 */
package com.garnovan.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Promise<T> {
    private static final int STATE_PENDING = 0;
    private static final int STATE_RESOLVED = 1;
    private static final int STATE_REJECTED = 2;

    private int state = STATE_PENDING;
    private T result;
    private Throwable error;
    private final List<Consumer<T>> successCallbacks = new ArrayList<>();
    private final List<Consumer<Throwable>> errorCallbacks = new ArrayList<>();

    public static <R> Promise<R> RESOLVE(R result) {
        Promise<R> promise = new Promise<>();
        promise.resolve(result);
        return promise;
    }

    public static <R> Promise<R> REJECT(Throwable error) {
        Promise<R> promise = new Promise<>();
        promise.reject(error);
        return promise;
    }

    public Promise() {
    }

    /**
     * The executor runs synchronously inside the constructor and receives this promise to settle,
     * and anything it throws rejects the promise.
     */
    public Promise(Consumer<Promise<T>> executor) {
        try {
            executor.accept(this);
        } catch (Throwable e) {
            this.reject(e);
        }
    }

    /**
     * Each result is written to its own index, so the array follows the input order rather than
     * the order of completion. The counter reaches zero only after every promise resolves, and the
     * first rejection rejects the combined promise. An empty list registers nothing, so the
     * returned promise stays pending.
     */
    public static Promise<Object[]> all(List<Promise<?>> promises) {
        Promise<Object[]> promiseAll = new Promise<>();
        final int size = promises.size();
        final Object[] results = new Object[size];
        AtomicInteger remaining = new AtomicInteger(size);
        for (int i = 0; i < size; i++) {
            final int index = i;
            promises.get(i).then(r -> {
                results[index] = r;
                if (remaining.decrementAndGet() == 0) {
                    promiseAll.resolve(results);
                }
            }).catched(promiseAll::reject);
        }
        return promiseAll;
    }

    public void resolve(T result) {
        // Only a pending promise can resolve, and a second resolve is ignored. The callbacks are
        // cleared afterwards because they will not run again.
        if (this.state == STATE_PENDING) {
            this.state = STATE_RESOLVED;
            this.result = result;
            for (Consumer<T> callback : successCallbacks) {
                try {
                    callback.accept(result);
                } catch (Throwable e) {
                    // A success callback that throws turns this promise rejected; reject has
                    // cleared the callbacks, so the loop ends here.
                    this.reject(e);
                    return;
                }
            }
            successCallbacks.clear();
            errorCallbacks.clear();
        }
    }

    public void reject(Throwable error) {
        this.state = STATE_REJECTED;
        this.error = error;
        for (Consumer<Throwable> callback : errorCallbacks) {
            try {
                callback.accept(error);
            } catch (Throwable e) {
                // An error callback that throws is wrapped in a RuntimeException and thrown to
                // whoever called reject, and the remaining error callbacks do not run.
                throw new RuntimeException(e);
            }
        }
        successCallbacks.clear();
        errorCallbacks.clear();
    }

    public Promise<T> then(Consumer<T> callback) {
        // On a rejected promise the callback is neither run nor stored. If the callback throws on
        // a resolved promise, this promise becomes rejected.
        if (this.state == STATE_RESOLVED) {
            try {
                callback.accept(result);
            } catch (Throwable e) {
                this.reject(e);
            }
        } else if (this.state == STATE_PENDING) {
            successCallbacks.add(callback);
        }
        return this;
    }

    public <R> Promise<R> then(Func1<T, Promise<R>> callback) {
        Promise<R> promise = new Promise<>();
        if (this.state == STATE_RESOLVED) {
            try {
                // The inner promise's outcome is forwarded, so the returned promise settles when
                // the promise returned by the callback does.
                callback.apply(result).then(promise::resolve).catched(promise::reject);
            } catch (Throwable e) {
                promise.reject(e);
            }
        } else if (this.state == STATE_PENDING) {
            successCallbacks.add(r -> {
                try {
                    callback.apply(r).then(promise::resolve).catched(promise::reject);
                } catch (Throwable e) {
                    promise.reject(e);
                }
            });
            // A rejection of this promise passes straight to the returned promise and skips the
            // callback.
            errorCallbacks.add(promise::reject);
        } else {
            promise.reject(error);
        }
        return promise;
    }

    public <R> Promise<R> thenAny(Func1<T, Object> callback) {
        Promise promise = new Promise<>();
        if (this.state == STATE_RESOLVED) {
            try {
                Object o = callback.apply(result);
                // A returned Promise is adopted rather than nested. For example, on a promise
                // resolved with 2, a callback returning RESOLVE(3) and a callback returning 3 both
                // give a promise resolved with 3.
                if (o instanceof Promise) {
                    ((Promise<?>) o).then(promise::resolve).catched(promise::reject);
                } else {
                    promise.resolve((R) o);
                }
            } catch (Throwable e) {
                promise.reject(e);
            }
        } else if (this.state == STATE_PENDING) {
            successCallbacks.add(r -> {
                try {
                    Object o = callback.apply(r);
                    if (o instanceof Promise) {
                        ((Promise<?>) o).then(promise::resolve).catched(promise::reject);
                    } else {
                        promise.resolve((R) o);
                    }
                } catch (Throwable e) {
                    promise.reject(e);
                }
            });
            errorCallbacks.add(promise::reject);
        } else {
            promise.reject(error);
        }
        return promise;
    }

    public Promise<T> catched(Consumer<Throwable> callback) {
        if (this.state == STATE_REJECTED) {
            try {
                callback.accept(error);
            } catch (Throwable e) {
                // As in reject, an error thrown by the handler on an already rejected promise is
                // wrapped and rethrown to the caller.
                throw new RuntimeException(e);
            }
        } else if (this.state == STATE_PENDING) {
            errorCallbacks.add(callback);
        }
        return this;
    }

    public interface Consumer<T> {
        void accept(T t) throws Throwable;
    }

    public interface Func1<T, R> {
        R apply(T t) throws Throwable;
    }

}
