package com.dalvitro.evorag.auth

/** Why the server could not be reached. */
enum class UnreachableReason { NETWORK, SERVER, NOT_FOUND }
