package com.dalvitro.evorag

import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppRun() {
    @Test
    fun startsOnTheLoginScreen() {
        val screen = play("screen").after("screen")
        for (shown in listOf("Evo RAG", "Personal", "Organization", "[Sign in]")) {
            assertTrue("$shown in\n$screen", shown in screen)
        }
    }
}
