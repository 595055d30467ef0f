/*
 * A fresh app must open on the login screen, showing both profiles.
 */
package com.dalvitro.evorag

import org.junit.Test

class LaunchTest : AppRun() {
    @Test
    fun startsOnTheLoginScreen() {
        assertShows(play("screen").after("screen"), "Evo RAG", "Personal", "Organization", "[Sign in]")
    }
}
