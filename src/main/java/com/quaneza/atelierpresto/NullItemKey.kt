/*
 * Returns null for every argument and never reads it.
 */
package com.quaneza.atelierpresto

// Default content type for list items: always null.
object NullItemKey : (Any) -> Nothing? {
        override fun invoke(item: Any): Nothing? {
            return null
        }
    }
