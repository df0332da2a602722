/*
 * Lets a function keyed by item answer by index, reading items from the stored list.
 */
package com.quaneza.atelierpresto

import com.quaneza.atelierpresto.model.ToleItem

// Maps a list index to the key of the item at that index.
class TolesItemKey(
        private val key: (ToleItem) -> Any,
        private val items: List<ToleItem>
    ): (Int) -> Any {
        override fun invoke(index: Int): Any {
            // An index outside items makes List.get throw IndexOutOfBoundsException.
            return key.invoke(items[index])
        }
    }
