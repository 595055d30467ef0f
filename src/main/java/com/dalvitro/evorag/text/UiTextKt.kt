@file:JvmName("UiTextKt")

package com.dalvitro.evorag.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Usable only in composition; elsewhere call resolve with a Context.
 */
@Composable
fun UiText.asString(): String {
    val context = LocalContext.current
    return resolve(context)
}

/** 単純なリソース参照（%1$s等のフォーマット付き文言にはこちらを使う） */
fun text(id: Int, vararg args: Any): UiText = UiText.Res(id, args.toList())
