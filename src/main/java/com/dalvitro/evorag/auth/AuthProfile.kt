/*
 * The two profiles, each selecting its own issuer and API base URL.
 */
package com.dalvitro.evorag.auth

enum class AuthProfile { ORGANIZATION, PERSONAL }
