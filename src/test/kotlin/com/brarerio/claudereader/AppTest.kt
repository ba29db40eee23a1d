package com.brarerio.claudereader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun appStartsWithTheLinkedResourcesUnderRJavasIds() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("com.motionmogul.pocketcrew", app.packageName)
        // The manifest's App ran its onCreate and handed the relay its context.
        assertTrue(app is App)
        assertSame(app, Relay.appContext)
        assertEquals(Prefs.DEFAULT_URL, Prefs(app).url)
        assertNotNull(app.getDrawable(R.drawable.ic_robot))
        // Every resource the linked table has sits at the id the code was compiled with.
        for (type in R::class.java.classes) for (f in type.fields) {
            val id = app.resources.getIdentifier(f.name.replace('_', '.'), type.simpleName, app.packageName)
            if (id != 0) assertEquals(f.name, f.getInt(null), id)
        }
    }
}
