/*
 * Shows typed digits with separators added after the second and fourth digit while the stored text
 * stays digits only; the offset mapping keeps the cursor aligned.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Affiche un séparateur après le 2e et le 4e chiffre saisis. */
internal object DateVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val mapping = object : OffsetMapping {
            // Each separator before the cursor shifts it by one: with "123456", offset 3 maps to 4
            // and offset 5 to 7.
            override fun originalToTransformed(offset: Int): Int = when {
                offset <= 2 -> offset
                offset <= 4 -> offset + 1
                else -> offset + 2
            }

            override fun transformedToOriginal(offset: Int): Int {
                val original = when {
                    offset <= 2 -> offset
                    offset <= 5 -> offset - 1
                    else -> offset - 2
                }
                // Clamping keeps the cursor within the typed digits: transformed offset 5 gives 4,
                // reduced to 3 when only three digits exist.
                return original.coerceIn(0, digits.length)
            }
        }
        return TransformedText(AnnotatedString(formatDateDigits(digits)), mapping)
    }
}
