package com.calmetor.app.core

import android.content.Context
import com.calmetor.app.R

/**
 * Loads the bundled porn blocklist (res/raw/blocklist) once, then answers
 * isBlocked(host). Matching is permissive: an exact domain OR any parent
 * domain hit counts, so "m.x.pornhub.com" is caught by "pornhub.com".
 * In addition, a small keyword scan catches domains the list missed.
 */
object BlockList {

    /**
     * Replaced wholesale by init(); until a non-empty list loads, only these entries are matched.
     */
    private var domains: HashSet<String> = hashSetOf(
        "pornhub.com", "xvideos.com", "xnxx.com", "xhamster.com",
        "redtube.com", "youporn.com", "chaturbate.com", "onlyfans.com"
    )

    // Backstop for domains not on the list — matched against the full host.
    private val KEYWORDS = listOf(
        "porn", "xxx", "hentai", "xvideo", "xhamster", "xnxx", "redtube",
        "chaturbate", "camgirl", "sexcam", "sextube", "milf", "brazzers",
        "spankbang", "stripchat", "bongacams", "livejasmin", "onlyfans",
        "rule34", "nsfw", "escort", "nude", "naked", "webcam", "camsoda",
        "cam4", "myfreecams", "fetish", "hookup", "erotic", "smut",
        "lewd", "javhd", "sexchat", "adultfriend", "swinger", "strip"
    )

    /** When true, social media + forums are added to the blocked set. */
    var strictSocial: Boolean = true

    private val STRICT_DOMAINS = setOf(
        "reddit.com", "redd.it", "redditmedia.com",
        "twitter.com", "x.com", "t.co", "twimg.com",
        "discord.com", "discord.gg",
        "4chan.org", "8kun.top", "omegle.com", "monkey.app",
        "tumblr.com"
    )

    fun init(context: Context) {
        try {
            val loaded = HashSet<String>(200)
            context.resources.openRawResource(R.raw.blocklist).bufferedReader().useLines { lines ->
                for (line in lines) {
                    val t = line.trim().lowercase()
                    if (t.isNotEmpty() && !t.startsWith("#")) loaded.add(t)
                }
            }
            // An empty or comments-only file keeps the previous set instead of blocking nothing.
            if (loaded.isNotEmpty()) domains = loaded
        } catch (_: Exception) {
            // keep the hardcoded fallback set
        }
    }

    fun isBlocked(host: String): Boolean {
        // Case and a trailing root dot are stripped so "PornHub.com." matches the lowercased list
        // entries.
        val h = host.lowercase().trimEnd('.')
        if (matchesSet(h, domains)) return true
        // Uses the same parent-domain rule, so any subdomain of these entries is caught.
        if (strictSocial && matchesSet(h, STRICT_DOMAINS)) return true
        // Plain substring test, so a keyword anywhere in the host, even inside another word,
        // blocks it.
        return KEYWORDS.any { h.contains(it) }
    }

    private fun matchesSet(h: String, set: Set<String>): Boolean {
        if (set.contains(h)) return true
        var dot = h.indexOf('.')
        // Stops before a trailing dot so no empty suffix is tested. For "m.x.pornhub.com" it tries
        // "x.pornhub.com", "pornhub.com", then "com".
        while (dot >= 0 && dot < h.length - 1) {
            if (set.contains(h.substring(dot + 1))) return true
            dot = h.indexOf('.', dot + 1)
        }
        return false
    }
}
