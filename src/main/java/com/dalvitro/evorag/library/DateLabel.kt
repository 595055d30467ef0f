package com.dalvitro.evorag.library

/** Turns a raw ISO timestamp into a compact date label. */
object DateLabel {

    // A leading ISO date (`2025-12-26`), optionally followed by a time part
    // (`2025-12-26T18:33:12Z`); anything else is not a date.
    private val date = Regex("""^(\d{4}-\d{2}-\d{2})(?:[Tt ].*)?$""")

    /**
     * The date (`yyyy-MM-dd`) of an ISO timestamp, or null when [iso] is absent or
     * carries no parseable date.
     */
    fun of(iso: String?): String? =
        iso?.trim()?.let(date::matchEntire)?.groupValues?.get(1)
}
