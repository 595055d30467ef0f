package com.dalvitro.evorag.shell

/** Android 非依存。 */
data class ShellState(val destination: Destination = Destination.start, val exitHint: Boolean = false)
