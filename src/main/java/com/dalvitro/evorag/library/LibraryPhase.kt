package com.dalvitro.evorag.library

/** Loading progress of the list itself -- independent of a single in-flight `DELETE`. */
enum class LibraryPhase {
    IDLE,
    LOADING,
    LOADED,
    /**
     * Only a full reload reaches FAILED. A failed continuation page keeps the current phase and
     * sets error.
     */
    FAILED,
}
