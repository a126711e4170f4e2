package io.ellato.sdk

import io.reactivex.functions.Function

/**
 * Helper class to wrap kotlin function to java functional
 */
internal class FunctionWrapper<T : Any, R>(
    private val function: (T) -> R
) : Function<T, R> {

    override fun apply(t: T): R {
        return function.invoke(t)
    }
}
