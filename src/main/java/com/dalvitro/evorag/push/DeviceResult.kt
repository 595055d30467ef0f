/*
 * Lists the outcomes a DeviceApi call can report to its caller.
 */
package com.dalvitro.evorag.push

enum class DeviceResult { OK, NEED_LOGIN, FORBIDDEN, REJECTED, UNAVAILABLE }
