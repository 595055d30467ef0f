package com.dalvitro.evorag.shell

/** [ShellReducer.back] の結果。 */
enum class BackResult { NAVIGATED, SHOW_HINT, EXIT }
