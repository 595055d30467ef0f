package com.dalvitro.evorag.ui

/** État d'affichage sur l'écran de connexion. */
enum class LoginStatus {
    SIGNED_IN,
    READY,
    NOT_CONFIGURED,
}
