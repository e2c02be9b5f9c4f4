/*
 * Checks pure use-case rules against fixed instants. at turns a date and hour in the system zone
 * into epoch millis, so trial ends, unlocks, events and notes line up with diary days counted from
 * adoption day 1. The tests cover the diary's day entries, the yearly checkup, the ranges of the
 * random stare blink and stick fall, and how StoneVoice picks a reply.
 */
package app.evravik.domain.usecase

import app.evravik.domain.model.AppData
import app.evravik.domain.model.DiaryNote
import app.evravik.domain.model.Stone
import app.evravik.domain.model.StoneEvent
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PastimesRulesTest {
    private val zone = ZoneId.systemDefault()
    private fun at(date: LocalDate, hour: Int = 12) = date.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()
    private val day0 = LocalDate.of(2025, 3, 1)
    /**
     * The event map knows only stick, so other event types should give no event line.
     */
    private val texts = DiaryTexts("common", "first", arrayOf("variant"), "waiting", "unlocked", mapOf("stick" to "a stick flew"))

    @Test
    fun diaryRunsNewestFirstWithFirstDayTrialWaitUnlockEventsAndNotes() {
        val stone = Stone(
            "s", 1L, 1, "Rocky", at(day0),
            notes = listOf(DiaryNote(at(day0.plusDays(2)), "hello")),
            events = listOf(StoneEvent(at(day0.plusDays(2), 9), "stick"), StoneEvent(at(day0.plusDays(2), 10), "stick"), StoneEvent(at(day0.plusDays(2)), "unknown")),
        )
        // Adopted on day0 and viewed six days later, the stone has days 1 to 7; the trial ends on
        // day 4 and the unlock falls on day 6, so days 4 and 5 read waiting and day 6 unlocked.
        val entries = diary(stone, texts, trialEndsAt = at(day0.plusDays(3)), unlockedAt = at(day0.plusDays(5)), today = day0.plusDays(6))
        assertEquals((7 downTo 1).toList(), entries.map { it.day })
        val byDay = entries.associateBy { it.day }
        assertEquals("first", byDay[1]!!.text)
        // The two stick events on day 3 give one line, and the unknown type gives none.
        assertEquals(listOf("a stick flew"), byDay[3]!!.events)
        assertEquals(listOf("hello"), byDay[3]!!.notes)
        assertEquals(listOf("waiting", "waiting", "unlocked"), listOf(4, 5, 6).map { byDay[it]!!.text })
        assertTrue(byDay[7]!!.text in listOf("common", "variant"))
        // At most maxDays entries, the newest kept.
        assertEquals(listOf(7, 6), diary(stone, texts, today = day0.plusDays(6), maxDays = 2).map { it.day })
    }

    @Test
    fun checkupIsDueAtOnceThenAYearAfterTheLast() {
        val now = at(day0)
        val data = AppData("o").adopt("o", "Rocky", 1L, now)
        assertTrue(data.currentStone()!!.checkupDue(now))
        val checked = data.checkup(now, zone)
        val stone = checked.currentStone()!!
        assertEquals(now, stone.lastCheckup)
        assertEquals(listOf("checkup"), stone.events.map { it.type })
        assertEquals(at(day0.plusYears(1)), stone.nextCheckup(zone))
        // Due exactly at the same local time a year on, not a millisecond earlier.
        assertFalse(stone.checkupDue(at(day0.plusYears(1)) - 1, zone))
        assertTrue(stone.checkupDue(at(day0.plusYears(1)), zone))
        // Not due: a second checkup changes nothing.
        assertEquals(checked, checked.checkup(now + 1000, zone))
    }

    @Test
    fun stareBlinksWithinThreeToTwelveSecondsAndTheStickRarelyFallsBack() {
        // Seeding each Random with its index makes the run repeatable: 2000 blink waits within 3
        // to 12 s, and stick falls in 0.5% to 2% of 10,000 draws.
        val waits = List(2000) { stareBlinkAfterMs(kotlin.random.Random(it)) }
        assertTrue(waits.all { it in 3_000L..12_000L })
        val falls = (0 until 10_000).count { stickFallsBack(kotlin.random.Random(it)) }
        assertTrue(falls in 50..200)
    }

    @Test
    fun stoneVoiceNeverRepeatsItsLastLine() {
        // With Mhm. as the last line, no reply over 200 seeds may repeat it.
        val listening = arrayOf("…", "Mhm.")
        repeat(200) { seed ->
            val r = StoneVoice.reply(listening, arrayOf("I am a stone."), arrayOf("Rare."), "Mhm.", kotlin.random.Random(seed))
            assertNotEquals("Mhm.", r)
        }
        // With only a silence line to offer and no last line, the reply counts as silence.
        assertTrue(StoneVoice.isSilence(StoneVoice.reply(arrayOf("…"), emptyArray(), emptyArray(), null)))
    }
}
