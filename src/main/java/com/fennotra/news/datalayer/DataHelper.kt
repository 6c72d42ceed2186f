package com.fennotra.news.datalayer

import android.content.Context
import android.content.SharedPreferences
import com.fennotra.news.AppController
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.model.Lesson
import com.google.gson.Gson
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

/**
 * Downloaded lessons, kept as JSON in the "lessons" preferences (one entry per lesson id).
 */
class DataHelper {
    private val gson = Gson()

    private val store: SharedPreferences
        get() = AppController.get().getSharedPreferences(STORE, Context.MODE_PRIVATE)

    /**
     * Fetches the lesson from the API and stores it; offline, a stored copy is used instead.
     * An error answer (such as no lesson access) is passed on. Emits on the main thread.
     */
    fun getPracticeResource(id: String): Single<Lesson> =
        Single.fromCallable {
            val response = Interactors.client.getLesson(id).execute()
            val lesson = response.body()
            if (!response.isSuccessful || lesson == null) throw HttpException(response)
            save(lesson)
            lesson
        }
            .onErrorResumeNext { e: Throwable -> (if (e is HttpException) null else getLesson(id))?.let { Single.just(it) } ?: Single.error(e) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    // Every stored lesson
    fun getLessons(): List<Lesson> =
        store.all.values.mapNotNull { json -> (json as? String)?.let { gson.fromJson(it, Lesson::class.java) } }

    fun getLesson(id: String): Lesson? =
        store.getString(id, null)?.let { gson.fromJson(it, Lesson::class.java) }

    fun clearDB() {
        store.edit().clear().apply()
    }

    private fun save(lesson: Lesson) {
        store.edit().putString(lesson.id, gson.toJson(lesson)).apply()
    }

    companion object {
        private const val STORE = "lessons"
    }
}
