package com.dalvitro.evorag.search

/**
 * One lifecycle phase of an async load.
 */
enum class Phase {
    IDLE,
    LOADING,
    LOADED,
    FAILED,
}
