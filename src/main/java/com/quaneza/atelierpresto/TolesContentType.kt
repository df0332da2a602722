/*
 * Lets a per-item content-type function answer by index, looking items up in the stored list.
 */
package com.quaneza.atelierpresto

import com.quaneza.atelierpresto.model.ToleItem

// Maps a list index to the content type of the item at that index.
class TolesContentType(
        private val contentType: (ToleItem) -> Any?,
        private val items: List<ToleItem>
    ): (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            // The result may be null. An index outside items throws IndexOutOfBoundsException.
            return contentType.invoke(items[index])
        }
    }
