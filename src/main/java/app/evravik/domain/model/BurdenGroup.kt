package app.evravik.domain.model

/** Группы типов на полке. */
enum class BurdenGroup { HEAD, HEART, LUCK }
