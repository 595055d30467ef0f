package com.dalvitro.evorag.auth

/** Why a discovery document was refused. */
enum class DiscoveryRejection {
    /** Not parseable / missing a required field. */
    BAD_DOCUMENT,

    /** The document's issuer does not match the expected issuer. */
    ISSUER_MISMATCH,

    /** The IdP does not advertise S256 PKCE. */
    PKCE_S256_UNSUPPORTED,

    /** A discovered endpoint is not secure. */
    INSECURE_ENDPOINT,
}
