package com.pelnenix.player.core

/** 搜索的范围。 */
enum class SearchScope { ALL, MOVIES, SERIES, VIDEOS }
