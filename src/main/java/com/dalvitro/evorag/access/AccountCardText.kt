package com.dalvitro.evorag.access

/** Em-dash placeholder for absent account values. */
object AccountCardText {
    /**
     * Both helpers return this for null, empty or all-whitespace input, as orEmpty("  ") and
     * initial(" ") do.
     */
    const val EMPTY = "—"

    /** The trimmed value, or the placeholder when it is absent/blank. */
    fun orEmpty(value: String?): String = value?.trim()?.takeIf { it.isNotEmpty() } ?: EMPTY

    /** A single-letter avatar label: first non-blank character uppercased, or the placeholder. */
    fun initial(name: String?): String =
        name?.trim()?.firstOrNull { !it.isWhitespace() }?.uppercaseChar()?.toString() ?: EMPTY
}
