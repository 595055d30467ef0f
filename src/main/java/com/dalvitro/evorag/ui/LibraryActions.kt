package com.dalvitro.evorag.ui

/** Les actions de l'écran bibliothèque. */
class LibraryActions(
    val onLoadMore: () -> Unit,
    val onAskDelete: (String) -> Unit,
    val onConfirmDelete: () -> Unit,
    val onCancelDelete: () -> Unit,
)
