package com.dalvitro.evorag.update

import com.dalvitro.evorag.settings.BuildChannel

/**
 * What one update check runs with: the release [base] URL (no trailing slash), the build
 * [channel], the [current] version name, and whether a newer release is [download]ed.
 *
 * [trustedKeys] are the release-signing keys `SHA256SUMS.sig` must verify against; the app
 * always keeps the pinned [ReleaseSign.PUBLIC_KEYS_B64].
 */
data class UpdateOptions(
    val base: String,
    val channel: BuildChannel,
    val current: String,
    val download: Boolean,
    val trustedKeys: List<String> = ReleaseSign.PUBLIC_KEYS_B64,
)
