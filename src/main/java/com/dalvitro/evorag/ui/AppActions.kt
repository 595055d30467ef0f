package com.dalvitro.evorag.ui

import com.dalvitro.evorag.auth.AuthProfile
import com.dalvitro.evorag.shell.Destination

/** Les callbacks que l'UI déclenche. */
class AppActions(
    val onSelect: (Destination) -> Unit,
    val onLogin: (AuthProfile) -> Unit,
    val onLogout: () -> Unit,
    val onPickFile: () -> Unit,
    val onUpload: (description: String) -> Unit,
    val onSearch: (query: String) -> Unit,
    val onLoadMore: () -> Unit,
    // Nouvelle vérification de la connexion.
    val onRecheck: () -> Unit = {},
    // Annulation des envois en file d'attente.
    val onCancelQueued: () -> Unit = {},
)
