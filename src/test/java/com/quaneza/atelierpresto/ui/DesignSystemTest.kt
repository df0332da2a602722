package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.quaneza.atelierpresto.loadSetting
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class DesignSystemTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun `the night mode switches every colour getter and is kept in the settings`() {
        val avant = ApparenceAtelier.sombre()
        try {
            ApparenceAtelier.choisir(true)
            assertEquals(Color(0xFF5B8CFF), Primary)
            assertEquals(Color(0xFF5B8CFF), primary)
            assertEquals("true", loadSetting("apparence_sombre"))
            ApparenceAtelier.choisir(false)
            assertEquals(Color(0xFF2F6BFF), primary)
            assertEquals("false", loadSetting("apparence_sombre"))
        } finally {
            ApparenceAtelier.choisir(avant)
        }
    }

    @Test
    fun `a date typed as digits comes back as dd-mm-yyyy`() {
        var date by mutableStateOf("")
        compose.setContent { DateFormField("Date de livraison", date, { date = it }) }
        compose.onNodeWithText("jj/mm/aaaa").performTextInput("24032026")
        compose.waitForIdle()
        assertEquals("24/03/2026", date)
    }
}
