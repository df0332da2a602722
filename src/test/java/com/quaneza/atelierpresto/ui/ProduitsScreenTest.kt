package com.quaneza.atelierpresto.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.doubleClick
import com.quaneza.stubs.CcpuApiStandIn
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** The products tab, from its screen, against the API stand-in of stubs/. */
class ProduitsScreenTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun demarrer() {
            if (System.getProperty("ccpu.api.url") == null) System.setProperty("ccpu.api.url", CcpuApiStandIn.start(0).url)
        }
    }

    @get:Rule
    val compose = createComposeRule()

    private fun attendre(texte: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(texte, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun `the search ignores accents and case, a product's sheet shows its photo, fields and purchase history, and an order opens from it`() {
        compose.setContent { ProduitsScreen(emptyList()) {} }
        attendre("TOL-316L-10")
        // Upper and lower case and missing accents still find TOL-316L-10, while TOL-316L-6, which
        // differs only in its last word, leaves the list.
        compose.onNode(hasSetTextAction()).performTextInput("TOLE inox 316l-10")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("TOL-316L-6").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("TOL-316L-10").performTouchInput { doubleClick() }
        attendre("Tôle laminée à chaud, finition 1D.")
        // The photo is found by its content description, which is the product's full name.
        compose.onNodeWithContentDescription("Tôle inox 316L ép. 10 mm 2000 X 1000").assertExists()
        compose.onNodeWithText("3700000000011").assertExists()
        // Two orders in the history; the price shown is the order line's purchase price.
        compose.onNodeWithText("19\u202F118").assertExists()
        compose.onNodeWithText("405,00 €").assertExists()
        compose.onNodeWithText("19\u202F118").performTouchInput { doubleClick() }
        // The order opens read-only from the history.
        attendre("Consultation seule")
        compose.onNodeWithText("Bon de commande N° 19\u202F118").assertExists()
    }
}
