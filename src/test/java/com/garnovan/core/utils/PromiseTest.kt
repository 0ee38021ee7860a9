/*
 * Checks Promise's chaining rules with no Android runtime: a value or a rejection passes down
 * then, thenAny and catched, only the first settle of a promise counts, a throwing callback turns
 * into a rejection, and all collects results in input order.
 */
package com.garnovan.core.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PromiseTest {
    /**
     * Reads the outcome synchronously: the assertions rely on callbacks running at once on an
     * already settled promise, and a pending promise gives (null, null).
     */
    private fun <T> settled(promise: Promise<T>): Pair<T?, Throwable?> {
        var value: T? = null
        var error: Throwable? = null
        promise.then(Promise.Consumer<T> { value = it }).catched { error = it }
        return value to error
    }

    @Test
    fun chainedCallsGetTheResults() {
        val source = Promise<Int>()
        val seen = mutableListOf<Int>()
        source.then(Promise.Consumer<Int> { seen += it })
        val doubled = source.then<Int> { Promise.RESOLVE(it * 2) }
        val text = doubled.thenAny<String> { "n=$it" }
        // thenAny accepts a plain value or a promise, and a returned promise is followed, so both
        // chains end at 42.
        val followed = doubled.thenAny<String> { Promise.RESOLVE("p=$it") }
        source.resolve(21)
        // A second resolve is ignored: seen keeps only 21.
        source.resolve(99)
        assertEquals(listOf(21), seen)
        assertEquals(42, settled(doubled).first)
        assertEquals("n=42", settled(text).first)
        assertEquals("p=42", settled(followed).first)
    }

    @Test
    fun rejectionsReachCatchedAndFollowingPromises() {
        val failure = Exception("no")
        val rejected = Promise.REJECT<Int>(failure)
        assertEquals(failure, settled(rejected).second)
        assertEquals(failure, settled(rejected.then<Int> { Promise.RESOLVE(it) }).second)
        assertEquals(failure, settled(rejected.thenAny<Int> { it }).second)
        val pending = Promise<Int>()
        val chained = pending.then<Int> { Promise.RESOLVE(it) }
        pending.reject(failure)
        assertEquals(failure, settled(chained).second)
        var caught: Throwable? = null
        // catched never calls its callback on a resolved promise.
        Promise.RESOLVE(1).catched { caught = it }
        assertNull(caught)
    }

    @Test
    fun aThrowingCallbackRejects() {
        val boom = IllegalStateException("boom")
        val thrown = Promise<Int> { throw boom }
        assertEquals(boom, settled(thrown).second)
        val pending = Promise<Int>()
        var later = false
        var error: Throwable? = null
        // A throwing Consumer rejects its chained promise, so the next then is skipped and catched
        // gets the same exception.
        pending.then(Promise.Consumer<Int> { throw boom }).then(Promise.Consumer<Int> { later = true }).catched { error = it }
        pending.resolve(1)
        assertEquals(boom, error)
        assertEquals(false, later)
        assertEquals(boom, settled(Promise.RESOLVE(1).then<Int> { throw boom }).second)
    }

    @Test
    fun allKeepsInputOrderAndFailsOnTheFirstRejection() {
        val first = Promise<Any>()
        val second = Promise<Any>()
        val all = Promise.all(listOf<Promise<*>>(first, second, Promise.RESOLVE("c")))
        second.resolve("b")
        first.resolve("a")
        // Results keep input order even though second resolved before first, and the already
        // resolved "c" is included.
        assertArrayEquals(arrayOf<Any>("a", "b", "c"), settled(all).first)
        val failure = Exception("x")
        // The first input never settles, yet the second's rejection alone rejects the whole all.
        val failing = Promise.all(listOf<Promise<*>>(Promise<Any>(), Promise.REJECT<Any>(failure)))
        assertEquals(failure, settled(failing).second)
    }
}
