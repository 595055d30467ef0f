package com.dalvitro.evorag.auth

enum class BeginFailure {
    /** A required native value is missing or insecure. */
    INVALID_CONFIGURATION,

    /** Network transport failure. */
    UNAVAILABLE,

    /** The discovery endpoint answered with an HTTP error. */
    SERVER_ERROR,

    /** The configured address is a real host but there is no issuer at that place. */
    ADDRESS_NOT_FOUND,

    /** Discovery succeeded but its `issuer` is not the issuer configured — a
     * different identity provider answered. */
    ISSUER_MISMATCH,

    /** The provider does not support S256 PKCE and offers no method we can use —
     * the one capability the mobile flow will not work without. */
    PKCE_UNSUPPORTED,

    /** The discovery document is unreadable or missing a required endpoint. */
    BAD_DISCOVERY,
}
