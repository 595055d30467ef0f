/*
 * Runs both exports in plain JUnit without Robolectric. The strings export is compared with
 * strings.xml parsed separately here, and the settings layout JSON is compared with fixed values.
 */
package com.dalvitro.evorag

import com.dalvitro.evorag.settings.SettingsLayoutSpec
import com.dalvitro.evorag.text.StringsExport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/** The two exports, run on the app's own resources and layout spec. */
class ExportJobsTest {
    @Test
    fun stringsExportGivesEveryTranslatableStringOnce() {
        // The relative path works only when the module directory is the working directory.
        val file = File("src/main/res/values/strings.xml")
        val strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("string")
        val names = (0 until strings.length).map { strings.item(it).attributes }
            .filter { it.getNamedItem("translatable")?.nodeValue != "false" }.map { it.getNamedItem("name").nodeValue }
        val text = StringsExport.toJson(file.readText())
        val json = Json.parseToJsonElement(text) as JsonObject
        // Counting raw lines that start with two spaces and a quote finds each top-level key even
        // when it repeats, which parsing into a JsonObject would merge.
        assertEquals(names.size, Regex("(?m)^  \"").findAll(text).count())
        assertEquals(names.map(StringsExport::keyOf), json.keys.toList())
        // The placeholders in this string come out as numbered {v1} and {v2}.
        assertEquals("\"Version {v1} (build {v2})\"", json["rag.about.versionDetail"].toString())
    }

    @Test
    fun layoutExportGivesTheSettingsLayoutJson() {
        val json = Json.parseToJsonElement(SettingsLayoutSpec.toJson()).jsonObject
        // The sections must appear in exactly this order.
        assertEquals("[\"account\",\"app\",\"update\",\"support\",\"about\",\"logout\"]", json["sections"].toString())
        assertEquals("[\"report\"]", json["supportEntries"].toString())
        assertEquals("3", json.getValue("nav").jsonObject["mobileTabs"].toString())
    }
}
