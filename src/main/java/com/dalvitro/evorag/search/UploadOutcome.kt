package com.dalvitro.evorag.search

/** Ergebnis eines Uploads: neu indexiert oder bereits vorhanden. */
data class UploadOutcome(val indexed: Boolean)
