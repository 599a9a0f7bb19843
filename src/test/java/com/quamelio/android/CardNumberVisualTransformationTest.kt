/*
 * Checks that CardNumberVisualTransformation puts a space after every four digits, and that its
 * offset mapping moves cursor positions between raw digits and shown text both ways.
 */
package com.quamelio.android

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Test

class CardNumberVisualTransformationTest {
    @Test fun groupsByFourAndMapsOffsetsBothWays() {
        val partial = CardNumberVisualTransformation().filter(AnnotatedString("123456789"))
        assertEquals("1234 5678 9", partial.text.text)
        // Raw offset 4, just past the first group, maps to 5, past the inserted space; raw offset
        // 9 gains both spaces and maps to 11.
        assertEquals(listOf(0, 3, 5, 11), listOf(0, 3, 4, 9).map { partial.offsetMapping.originalToTransformed(it) })
        // Shown offsets 4 and 5, on either side of the first space, both map back to raw offset 4.
        assertEquals(listOf(0, 4, 4, 9), listOf(0, 4, 5, 11).map { partial.offsetMapping.transformedToOriginal(it) })

        // A full last group gets no trailing space, so its end maps to the end of the text.
        val full = CardNumberVisualTransformation().filter(AnnotatedString("12345678"))
        assertEquals("1234 5678", full.text.text)
        assertEquals(9, full.offsetMapping.originalToTransformed(8))
    }
}
