package com.dalvitro.evorag.settings

// 更新偏好的具名标识。
enum class UpdateSwitch { AUTO_DOWNLOAD, AUTO_INSTALL, NOTIFY }
