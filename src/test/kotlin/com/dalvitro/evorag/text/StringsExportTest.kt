/*
 * Checks StringsExport, which turns an Android strings XML into a flat JSON catalog. Resource
 * names become dotted camelCase keys, positional format arguments become brace slots, and XML
 * entities and resource backslash escapes are undone once, then escaped again for JSON.
 */
package com.dalvitro.evorag.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class StringsExportTest {
    @Test
    fun keysFollowTheCatalogScheme() {
        assertEquals("common.update.upToDate", StringsExport.keyOf("common_update_up_to_date"))
        assertEquals("common.dialog.cancel", StringsExport.keyOf("common_dialog_cancel"))
        assertEquals("rag.search.resultEmpty", StringsExport.keyOf("rag_search_result_empty"))
        assertEquals("rag.about.versionDetail", StringsExport.keyOf("rag_about_version_detail"))
        // A name outside the common and rag sections lands under rag.app: app_name becomes
        // rag.app.name and the single word title becomes rag.app.title.
        assertEquals("rag.app.name", StringsExport.keyOf("app_name"))
        assertEquals("rag.app.title", StringsExport.keyOf("title"))
    }

    @Test
    fun placeholdersBecomeNamedSlots() {
        assertEquals("Version {v}", StringsExport.placeholders("Version %1\$s"))
        // One argument used twice yields {v} both times. Two distinct arguments are numbered {v1}
        // and {v2}. A lone % with no position is kept.
        assertEquals("{v} of {v}", StringsExport.placeholders("%1\$d of %1\$d"))
        assertEquals("Version {v1} (build {v2})", StringsExport.placeholders("Version %1\$s (build %2\$d)"))
        assertEquals("100% sure", StringsExport.placeholders("100% sure"))
    }

    @Test
    fun theJsonHoldsTranslatableStringsUnescapedOnceAndRefusesDuplicates() {
        // The translatable="false" entry is left out of the JSON. The quotes, newline, ampersand,
        // apostrophe and angle brackets appear once decoded.
        val xml = """
            <resources>
                <string name="common_about_title">About</string>
                <string name="google_api_key" translatable="false">AIza</string>
                <string name="rag_upload_progress">%1${'$'}s percent \"uploaded\"\n&amp; it\'s &lt;done&gt;</string>
            </resources>
        """
        assertEquals(
            "{\n  \"common.about.title\": \"About\",\n  \"rag.upload.progress\": \"{v} percent \\\"uploaded\\\"\\n& it's <done>\"\n}\n",
            StringsExport.toJson(xml),
        )
        // a_b and rag_a_b both map to rag.a.b, so toJson throws rather than keep either one.
        val twice = "<resources><string name=\"a_b\">x</string><string name=\"rag_a_b\">y</string></resources>"
        assertThrows(IllegalArgumentException::class.java) { StringsExport.toJson(twice) }
    }
}
