/*
 * Lists the shell's three destinations, where tab order follows declaration order, SEARCH is the
 * start destination, and tabs appear only when signed in.
 */
package com.dalvitro.evorag.shell

enum class Destination {
    SEARCH,
    LIBRARY,
    SETTINGS;

    companion object {
        /** タブ表示順。 */
        val tabs: List<Destination> = entries

        /** 起動時既定先。 */
        val start: Destination = SEARCH

        /** signedIn のときだけタブを出す。未ログイン時は空。 */
        fun visibleTabs(signedIn: Boolean): List<Destination> =
            if (signedIn) tabs else emptyList()
    }
}
