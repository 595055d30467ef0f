package com.dalvitro.evorag.auth

/**
 * The built-in auth targets: the issuer and rag-api base URL for each profile.
 * Every value here is a public URL; none is a secret or a credential.
 */
object BuildAuthSource : AuthTargets by ConfiguredAuthTargets(
    "https://org-auth.example/realms/app",
    "https://personal-auth.example/realms/app",
    "https://org-api.example",
    "https://personal-api.example",
)
