package com.dalvitro.evorag.settings

/**
 * 빌드 채널 — 버전명으로 dev/릴리스를 가른다.
 *
 * `MAJOR.MINOR.PATCH-dev.N` 형태의 versionName만 dev 빌드로 본다. 런타임 플래그가 아니라 versionName 파생이다.
 */
enum class BuildChannel {
    DEV, RELEASE;

    companion object {
        /**
         * Anchored full match on the trimmed name: 0.41.0-dev.3 is DEV, while 0.41.0-dev and
         * 0.41.0-dev.3-rc are RELEASE.
         */
        private val DEV_VERSION = Regex("""^\d+\.\d+\.\d+-dev\.\d+$""")

        /** versionName이 dev 채널 규약이면 DEV, 아니면(`0.41.0`·`0.0.0-dev` 등) RELEASE. */
        fun of(versionName: String): BuildChannel =
            if (DEV_VERSION.matches(versionName.trim())) DEV else RELEASE
    }
}
