/*
 * Converts strings.xml text into a JSON map for a string catalog. parse pulls out the translatable
 * entries and unescapes them, keyOf maps each resource name to a dotted key, and placeholders
 * rewrites positional format specifiers. toJson then rejects key collisions and writes one entry
 * per line in source order.
 */
package com.dalvitro.evorag.text

/**
 * strings.xml（既存キー）→ String Catalog 用の新キーと値への変換。
 * [keyOf] で新キー「rag.{画面/機能}.{論理名}」に写す。
 *
 * 値の %1$s / %1$d（Android）→ {v} / {v1}。
 * 重複キーは変換時に fail する（silent overwrite 禁止）。
 */
object StringsExport {
    private val camelKeys = listOf(
        "common.notification.denied.openSettings",
        "common.update.upToDate",
        "common.update.openDownload",
        "common.update.autoDownload",
        "common.update.autoInstall",
        "common.support.form.autoInfo",
        "common.settings.account.loginId",
        "common.login.envPersonal",
        "common.login.envOrg",
        "common.login.envDev",
        "common.login.noRealm",
        "common.login.afterSignup",
        "common.settings.about.privacyPending",
    )
    private val camelRegex = Regex("([a-z])([A-Z])")
    /**
     * Indexed by underscore form so keyOf can restore the capitals that androidName lowered, e.g.
     * common.update.upToDate ↔ common_update_up_to_date.
     */
    private val camelByAndroid = camelKeys.associateBy { androidName(it) }
    /**
     * The lazy body stops at the first </string>, and attributes after name land in group 2, which
     * is where translatable="false" is searched for.
     */
    private val entryRegex = Regex("<string\\s+name=\"([^\"]+)\"([^>]*)>([\\s\\S]*?)</string>")
    private val placeholderRegex = Regex("%(\\d+)\\$[sd]")

    fun androidName(key: String): String =
        camelRegex.replace(key) { "${it.groupValues[1]}_${it.groupValues[2].lowercase()}" }
            .replace('.', '_')

    /** 既存キー名 → 新 String Catalog キー。 */
    fun keyOf(name: String): String {
        camelByAndroid[name]?.let { return it }
        // Any other common_ name only swaps underscores for dots, so camel case is kept only for
        // names listed in camelKeys.
        if (name.startsWith("common_")) return name.replace('_', '.')
        val segs = if (name.startsWith("rag_")) name.removePrefix("rag_").split('_') else name.split('_')
        // Example: rag_search_empty_title gives segs [search, empty, title], which becomes
        // rag.search.emptyTitle; a single segment such as about becomes rag.app.about.
        return when (segs.size) {
            1 -> "rag.app.${segs[0]}"
            else -> "rag.${segs[0]}." + segs.drop(1).mapIndexed { i, s ->
                if (i == 0 || s.isEmpty()) s else s.replaceFirstChar { it.uppercase() }
            }.joinToString("")
        }
    }

    /** <string> エントリを (name, value) で抽出。非翻訳（translatable="false"）は除外。 */
    fun parse(xml: String): List<Pair<String, String>> =
        entryRegex.findAll(xml)
            .filterNot { it.groupValues[2].contains("translatable=\"false\"") }
            .map { it.groupValues[1] to unescape(it.groupValues[3]) }
            .toList()

    /**
     * "&amp;" is decoded last so "&amp;lt;" becomes "&lt;", not "<".
     */
    private fun unescape(raw: String): String = raw
        .replace("\\n", "\n")
        .replace("\\'", "'")
        .replace("\\\"", "\"")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&amp;", "&")

    /** %1$s / %1$d の番号が1種類 → {v}、複数 → {v1}{v2}。 */
    fun placeholders(text: String): String {
        // count is the number of distinct argument numbers, so "%1$s %1$s" gives "{v} {v}", while
        // "%1$s %2$d" gives "{v1} {v2}".
        val count = placeholderRegex.findAll(text).map { it.groupValues[1] }.toSet().size
        return placeholderRegex.replace(text) { if (count <= 1) "{v}" else "{v${it.groupValues[1]}}" }
    }

    /**
     * Escapes backslash, double quote and newline for JSON string output; every other character is
     * copied unchanged.
     */
    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            else -> append(c)
        }
        append('"')
    }

    /** strings.xml 全文 → キーと値の JSON（固定インデントの決定的な生成）。 */
    fun toJson(xml: String): String {
        val entries = parse(xml).map { (name, value) -> keyOf(name) to placeholders(value) }
        // Duplicates are checked after keyOf, so different resource names that map to the same key
        // also fail, e.g. rag_search_title and search_title both become rag.search.title.
        val dup = entries.groupBy { it.first }.filterValues { it.size > 1 }.keys
        require(dup.isEmpty()) { "duplicate string keys: $dup" }
        return entries.joinToString(",\n", prefix = "{\n", postfix = "\n}\n") { (k, v) ->
            "  ${quote(k)}: ${quote(v)}"
        }
    }
}
