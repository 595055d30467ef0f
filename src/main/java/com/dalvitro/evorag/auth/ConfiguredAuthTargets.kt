package com.dalvitro.evorag.auth

/** Builds both targets from the resolved per-target configuration. Each pair is
 * validated independently ([AuthTarget.create]). */
class ConfiguredAuthTargets(
    private val orgIssuer: String,
    private val personalIssuer: String,
    private val orgApiBase: String,
    private val personalApiBase: String,
) : AuthTargets {
    override fun targetFor(profile: AuthProfile): AuthTarget? {
        val issuer = if (profile == AuthProfile.ORGANIZATION) orgIssuer else personalIssuer
        return AuthTarget.create(issuer, apiBaseFor(profile, orgApiBase, personalApiBase))
    }
}
