package com.fennotra.news.model

/**
 * One day's progress per skill. types is not sent by the server: callers fill it with the skills
 * by name.
 */
class ProgressDay {
    var types: MutableMap<String, SkillProgress>? = null
    var total: SkillProgress? = null
    var reading: SkillProgress? = null
    var writing: SkillProgress? = null
    var listening: SkillProgress? = null
    var speaking: SkillProgress? = null
    var vocabulary: SkillProgress? = null
    var grammar: SkillProgress? = null
}
