package com.dalvitro.evorag.auth

import java.net.URI

/**
 * A scheme + path + query view of an arrived callback. A callback with an authority or
 * without a scheme is rejected; a pathless one parses to path `""`.
 */
class ParsedCallback(val scheme: String, val path: String, val query: String?) {
    companion object {
        fun parse(raw: String?): ParsedCallback? {
            if (raw.isNullOrEmpty()) return null
            return try {
                val u = URI(raw)
                val scheme = u.scheme ?: return null
                if (u.rawAuthority != null) return null
                ParsedCallback(scheme, u.rawPath ?: "", u.rawQuery)
            } catch (_: Exception) { null }
        }
    }
}
