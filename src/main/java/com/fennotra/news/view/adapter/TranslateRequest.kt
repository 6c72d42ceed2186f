package com.fennotra.news.view.adapter

import com.fennotra.news.AppController
import com.fennotra.news.mixin.Interactors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Translates a row's keyword and context into the user's native language and shows them.
 * The row is claimed first, so each row is requested once; a failed part stays empty.
 * Call it off the main thread (it blocks on the requests).
 */
suspend fun sendTranslateRequestBlock(adapter: StringAdapter, word: String, context: String, rowId: Int) {
    val claimed = withContext(Dispatchers.Main) {
        if (adapter.translations.get(rowId) != null) {
            false
        } else {
            adapter.translations.put(rowId, Pair("", ""))
            true
        }
    }
    if (!claimed) return

    val target = AppController.get().nativeLanguageString
    val keyword = translate(word, target)
    val sentence = if (context.isEmpty()) "" else translate(context, target)

    withContext(Dispatchers.Main) {
        adapter.translations.put(rowId, Pair(keyword, sentence))
        adapter.notifyDataSetChanged()
    }
}

private fun translate(text: String, target: String): String =
    try {
        Interactors.client.translate(text, target).execute().body()?.translation ?: ""
    } catch (e: Exception) {
        ""
    }
