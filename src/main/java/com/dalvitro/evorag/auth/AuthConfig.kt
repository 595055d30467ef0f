package com.dalvitro.evorag.auth

import java.net.URI

/**
 * The URL rule auth configuration is validated against: `https`, a non-blank
 * host, and no `userInfo`, `query`, or `fragment`. A scheme check alone is not
 * enough (`https://user@attacker.example/realms/x` parses with a valid scheme),
 * so the userInfo check is part of the rule.
 */
internal fun isHttpsUrl(value: String): Boolean = try {
    val uri = URI(value)
    uri.scheme == "https" &&
        !uri.host.isNullOrBlank() &&
        uri.userInfo == null &&
        uri.rawQuery == null &&
        uri.rawFragment == null
} catch (_: Exception) {
    false
}
