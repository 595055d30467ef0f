/*
 * Carries UI text as either a resource id with format arguments or a literal string. It becomes a
 * String only once a Context is supplied, which Composables get from LocalContext.
 */
package com.dalvitro.evorag.text

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * UI文言の遅延解決トークン。
 * ViewModel等の非Composable層で文言を生成し、表示直前にAndroidContextで解決する。
 */
sealed interface UiText {
    data class Res(val id: Int, val args: List<Any> = emptyList()) : UiText
    data class Raw(val value: String) : UiText

    /**
     * Res spreads args into getString as format arguments, while Raw returns its text without
     * using the context.
     */
    fun resolve(context: Context): String = when (this) {
        is Res -> context.getString(id, *args.toTypedArray())
        is Raw -> value
    }
}

@Composable
fun UiText.asString(): String = resolve(LocalContext.current)

/** 単純なリソース参照（%1$s等のフォーマット付き文言にはこちらを使う） */
fun text(id: Int, vararg args: Any): UiText = UiText.Res(id, args.toList())
