/*
 * A single shared one-argument function that ignores its input and always returns null.
 */
package com.quaneza.atelierpresto

object TigeEcrouNoKey : Function1<Any, Any?> {
    override fun invoke(it: Any): Any? = null
}
