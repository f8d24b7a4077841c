/*
 * Maps a day count onto an ordered ladder of eleven ranks. All three lookups depend on the list
 * being sorted by ascending days, with the first rank at 0.
 */
package com.calmetor.app.core

object RankSystem {
    data class Rank(val days: Int, val name: String, val subtitle: String)

    val ranks = listOf(
        Rank(0,   "RECRUIT",          "The forge is cold. Today, it lights."),
        Rank(1,   "LEGIONARY",        "Day one. You showed up. That's the whole war."),
        Rank(3,   "IMMUNIS",          "Three days. The fog starts to lift."),
        Rank(7,   "DECANUS",          "One week held. You lead yourself now."),
        Rank(14,  "OPTIO",            "Two weeks. The momentum is yours."),
        Rank(30,  "CENTURION",        "Thirty days. You command your own mind."),
        Rank(60,  "PRIMUS PILUS",     "Sixty days. First spear. Hardened."),
        Rank(90,  "TRIBUNE",          "Ninety days. A different man looks back at you."),
        Rank(150, "PRAEFECTUS",       "One hundred fifty. Few men ever stand here."),
        Rank(240, "LEGATUS",          "You command legions. Others follow your discipline."),
        Rank(365, "FORGED",           "One year. You were not born this man. You forged him.")
    )

    /**
     * Picks the last rank whose threshold is reached, e.g. streak 10 gives DECANUS (7); a negative
     * streak matches none and throws NoSuchElementException.
     */
    fun rankFor(streak: Int): Rank = ranks.last { streak >= it.days }
    /**
     * Returns null from 365 days on, when no rank lies above.
     */
    fun nextRank(streak: Int): Rank? = ranks.firstOrNull { it.days > streak }
    /**
     * Gives the index of rankFor's result, or -1 for a negative streak.
     */
    fun levelIndex(streak: Int): Int = ranks.indexOfLast { streak >= it.days }
}
