package com.dalvitro.evorag.auth

/**
 * The auth/API target binding: an OIDC [issuer] paired with the rag-api
 * [apiBaseUrl] used for this target. A missing or non-https value is rejected
 * by [create] returning null.
 */
class AuthTarget private constructor(val issuer: String, val apiBaseUrl: String) {
    override fun toString() = "AuthTarget(configured)" // never print the URLs

    companion object {
        fun create(issuer: String?, apiBaseUrl: String?): AuthTarget? {
            val iss = issuer?.trim()?.trimEnd('/') ?: return null
            val api = apiBaseUrl?.trim()?.trimEnd('/') ?: return null
            if (!isHttps(iss) || !isHttps(api)) return null
            return AuthTarget(iss, api)
        }

        fun isHttps(value: String): Boolean = isHttpsUrl(value)
    }
}
