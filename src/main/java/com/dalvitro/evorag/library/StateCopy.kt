package com.dalvitro.evorag.library

import com.dalvitro.evorag.text.UiText

// A state's user-facing copy: a title plus one line of description.
data class StateCopy(val title: UiText, val description: UiText)
