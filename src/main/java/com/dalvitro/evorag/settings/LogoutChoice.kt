package com.dalvitro.evorag.settings

/** 로그아웃 확인 다이얼로그의 선택. */
enum class LogoutChoice { CANCEL, CONFIRM }
