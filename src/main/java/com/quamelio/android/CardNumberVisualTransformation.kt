/*
 * Shows a card number in groups of four separated by single spaces, and maps cursor offsets
 * between the raw and spaced text so editing stays aligned.
 */
package com.quamelio.android

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class CardNumberVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val source = text.text
        // For example, "1234567890" becomes "1234 5678 90".
        val grouped = source.chunked(4).joinToString(" ")

        val offsetMapping = object : OffsetMapping {
            // One space is inserted after every full group of four, capped at the number of separators present
            override fun originalToTransformed(offset: Int): Int =
                offset + (offset / 4).coerceAtMost(if (source.isEmpty()) 0 else (source.length - 1) / 4)

            override fun transformedToOriginal(offset: Int): Int {
                // Counts the spaces before the displayed cursor; offset 6 in "1234 5678" passes
                // one space, giving raw offset 5.
                val spaces = grouped.take(offset).count { it == ' ' }
                // Clamping keeps the result inside the raw text.
                return (offset - spaces).coerceIn(0, source.length)
            }
        }
        return TransformedText(AnnotatedString(grouped), offsetMapping)
    }
}
