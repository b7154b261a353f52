package com.pelnenix.player.android

import com.pelnenix.player.core.HoldAck
import com.pelnenix.player.core.HoldRequest
import com.pelnenix.player.core.StatusVerdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Office

class ActivationTest : HostTest() {
    private fun activate(code: String): ActivationActivity {
        val a = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        a.code.setText(code)
        a.go.performClick()
        settle()
        return a
    }

    @Test fun goodCodeProvisionsOpensHomeAndChecksIn() {
        val a = activate(" park-2024 ")
        assertEquals("The Parkers", app.store.load()!!.householdName)
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertEquals(app.store.load()!!.deviceId, Office.checkIns.single().getString("device_id"))
    }

    @Test fun refusedCodeSaysSo() {
        val a = activate("WRONG-CODE")
        assertEquals("That code wasn't accepted.", a.message.text.toString())
        assertNull(app.store.load())
        assertTrue(a.go.isEnabled)
    }

    @Test fun blankCodeSendsNothing() {
        val a = activate("   ")
        assertTrue(Office.requests.isEmpty())
        assertTrue(a.go.isEnabled)
        assertEquals("", a.message.text.toString())
    }

    @Test fun unreachableOfficeSaysSo() {
        Office.stop()
        try {
            val a = activate("PARK-2024")
            assertEquals("Couldn't reach the service. Check the internet connection and try again.", a.message.text.toString())
        } finally {
            Office.start()
        }
    }

    @Test fun holdAndStatusAnswerFromTheOffice() {
        val p = provision()
        assertEquals(HoldAck(true, 7), app.office.hold(p, HoldRequest("metro-news", 1, null, "1.0.0-app4", 133)))
        assertEquals("healthy", app.office.status(p, "metro-news")!!.state)
        assertEquals(StatusVerdict.Verdict.STREAM_CLEAN, app.office.statusVerdict(p, "metro-news")!!.verdict)
    }

    @Test fun legacyTokenMigratesAtStart() {
        app.prefs().edit().putString("household_token", "legacy-parkers-token").commit()
        app.onCreate()
        assertEquals("The Parkers", app.store.load()!!.householdName)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }
}
