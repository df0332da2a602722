package com.quaneza.atelierpresto

import org.junit.Assert.assertEquals
import org.junit.Test

class UtilitairesTest {
    @Test
    fun `file names lose path and forbidden characters, keep their extension, and get pdf when they have none`() {
        assertEquals("BL_26_11_Cde_4512.pdf", safePdfFileName("BL_26/11_Cde_4512.pdf"))
        assertEquals("a_b_c_d_e_.pdf", safePdfFileName(" a\\b:c*d?e\t.pdf "))
        assertEquals("offre.docx", safePdfFileName("offre.docx"))
        assertEquals("Bon de commande.pdf", safePdfFileName("Bon de commande"))
        assertEquals("document.pdf", safePdfFileName("  "))
    }

    @Test
    fun `attachment types follow the extension in any case, unknown ones are sent as bytes`() {
        assertEquals("application/pdf", mimeTypeDe("PDF"))
        assertEquals("image/jpeg", mimeTypeDe("jpeg"))
        assertEquals("application/octet-stream", mimeTypeDe(""))
    }
}
