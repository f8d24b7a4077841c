/*
 * Checks the rules behind the screens directly: streakOf writes clean days through Phone.cleanDays
 * and reads Prefs.cleanStreak, which also keeps the best streak. RankSystem is probed exactly at
 * its thresholds, BlockList is matched after init loads it, and LicenseManager.needsRecheck is
 * tried against the licensed flag and the age of lastVerifyAt.
 */
package com.calmetor.app

import com.calmetor.app.core.BlockList
import com.calmetor.app.core.LicenseManager
import com.calmetor.app.core.RankSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration

/** The rules that the jobs rest on: the clean streak, the rank edges, the block list, the re-check. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * cleanDays overwrites the one stored string, so each call replaces the previous days instead
     * of adding to them.
     */
    private fun streakOf(vararg daysAgo: Long): Int {
        Phone.cleanDays(daysAgo.asIterable())
        return Phone.prefs.cleanStreak()
    }

    @Test
    fun cleanStreakEndsTodayOrYesterdayAndStopsAtAGap() {
        // Days 0 and 1 run back from today; the gap at day 2 ends the streak at 2 although 3 to 5
        // are clean.
        assertEquals(2, streakOf(0, 1, 3, 4, 5))
        // A run that ends yesterday still counts: 1, 2, 3 give 3.
        assertEquals(3, streakOf(1, 2, 3))
        // Nothing today or yesterday means no streak, whatever lies further back.
        assertEquals(0, streakOf(2, 3))
        // The best streak outlives the later, shorter reads: the largest of 2, 3 and 0 is 3.
        assertEquals(3, Phone.prefs.bestStreakDays)
    }

    @Test
    fun ranksChangeExactlyAtTheirDays() {
        assertEquals("RECRUIT", RankSystem.rankFor(0).name)
        // IMMUNIS begins at day 3: level 1 at day 2, level 2 at day 3.
        assertEquals(1, RankSystem.levelIndex(2))
        assertEquals(2, RankSystem.levelIndex(3))
        assertEquals("IMMUNIS", RankSystem.nextRank(2)!!.name)
        assertEquals("LEGATUS", RankSystem.rankFor(364).name)
        assertEquals("FORGED", RankSystem.nextRank(364)!!.name)
        assertEquals(10, RankSystem.levelIndex(365))
        assertNull(RankSystem.nextRank(365))
    }

    @Test
    fun blockListMatchesParentDomainsSocialSitesAndKeywords() {
        BlockList.init(RuntimeEnvironment.getApplication())
        // A listed domain matches itself and its subdomains, ignoring case and a trailing dot; a
        // name that only contains it, or continues past it, does not.
        assertTrue(BlockList.isBlocked("m.cdn.tube8.com"))
        assertTrue(BlockList.isBlocked("TUBE8.com."))
        assertFalse(BlockList.isBlocked("mytube8.com"))
        assertFalse(BlockList.isBlocked("tube8.com.example.org"))
        // Social sites are blocked only while strictSocial is on; the flag is set back afterwards.
        assertTrue(BlockList.isBlocked("old.reddit.com"))
        BlockList.strictSocial = false
        assertFalse(BlockList.isBlocked("old.reddit.com"))
        BlockList.strictSocial = true
        // A keyword inside an unlisted name is enough to block it.
        assertTrue(BlockList.isBlocked("free-sexcam.example.net"))
        assertFalse(BlockList.isBlocked("example.org"))
    }

    @Test
    fun licenceIsRecheckedOnlyWhenLicensedAndOverSevenDaysOld() {
        val prefs = Phone.prefs
        // An eight-day-old check alone does not trigger a re-check without a licence.
        prefs.lastVerifyAt = System.currentTimeMillis() - Duration.ofDays(8).toMillis()
        assertFalse(LicenseManager.needsRecheck(prefs))
        prefs.licensed = true
        assertTrue(LicenseManager.needsRecheck(prefs))
        prefs.lastVerifyAt = System.currentTimeMillis() - Duration.ofDays(6).toMillis()
        assertFalse(LicenseManager.needsRecheck(prefs))
    }
}
