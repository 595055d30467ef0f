package com.dalvitro.evorag.update

/**
 * Plain semver + optional `-dev.N`. Full semver precedence:
 * the release core compares first, then the dev stage ranks below its release (`0.4.0 > 0.4.0-dev.1
 * > 0.4.0-dev.0`), and dev stages compare numerically. Explicit regexes, no semver dependency.
 */
data class Version(val major: Int, val minor: Int, val patch: Int, val dev: Int?) : Comparable<Version> {
    override fun compareTo(other: Version): Int {
        val core = compareValuesBy(this, other, Version::major, Version::minor, Version::patch)
        if (core != 0) return core
        return when {
            dev == other.dev -> 0
            dev == null -> 1   // release beats its own dev stages
            other.dev == null -> -1
            else -> dev.compareTo(other.dev)
        }
    }

    override fun toString(): String =
        if (dev == null) "$major.$minor.$patch" else "$major.$minor.$patch-dev.$dev"

    companion object {
        /**
         * Zero or up to nine digits without a leading zero; nine digits stay below Int.MAX_VALUE,
         * so toInt never overflows.
         */
        private const val NUM = "(0|[1-9][0-9]{0,8})"
        private val PATTERN = Regex("^$NUM\\.$NUM\\.$NUM(?:-dev\\.$NUM)?$")

        /** Anything not strictly `major.minor.patch[-dev.N]` (v-prefix included) is null. */
        fun parse(text: String): Version? {
            val m = PATTERN.matchEntire(text) ?: return null
            val g = m.groupValues
            // Group 4 is empty when the -dev suffix is absent, so dev becomes null.
            return Version(g[1].toInt(), g[2].toInt(), g[3].toInt(), g[4].ifEmpty { null }?.toInt())
        }

        private const val MAX_FILE_LENGTH = 64

        /**
         * Bounded read of `version` file content: over 64 chars is `null`; otherwise the first
         * line, trimmed, goes through strict [parse].
         */
        fun parseFile(content: String): Version? {
            if (content.length > MAX_FILE_LENGTH) return null
            // Only the first line counts, so a trailing newline is fine; empty content gives an
            // empty line and null.
            return parse(content.lineSequence().first().trim())
        }
    }
}
