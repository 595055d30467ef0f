package com.dalvitro.evorag.report

/** Locale-free attach rejection. [AttachCopy] localizes it. */
enum class AttachNotice { INVALID_TYPE, TOO_LARGE, TOO_MANY }
