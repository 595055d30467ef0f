package com.dalvitro.evorag.settings

// 更新区块的状态。
enum class UpdateStatus {
    // 空闲 / 从未检查 → 无状态文字。
    UNKNOWN,
    // 正在检查更新。
    CHECKING,
    // 有新版本可用。
    AVAILABLE,
    // 下载进行中。
    DOWNLOADING,
    // 新包已就绪、等待安装。
    READY,
    // 包校验失败。
    VERIFY_FAILED,
    // 网络失败。
    NETWORK_FAILED,
    // base URL 未配置。
    NO_BASE_URL,
    // 已是最新。
    UP_TO_DATE,
}
