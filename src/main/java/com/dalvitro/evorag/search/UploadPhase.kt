package com.dalvitro.evorag.search

/** Was die Upload-Maske gerade tut. */
enum class UploadPhase { IDLE, UPLOADING, DONE, FAILED }
