/*
 * Walks every nested class of R and each of its fields, and resolves each id through the app's
 * resource table. The resource's type name and entry name must equal the class and field names,
 * with dots in entry names turned into underscores as R field names have them. It then reads the
 * app name and a dimension from androidx.core.
 */
package com.evridor.apps.digitalsignage.watchdog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The committed R ids and androidx.core's own ids resolve in the packaged table. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun committedAndLibraryIdsResolve() {
        val resources = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val name = resources.getResourceEntryName(field.getInt(null)).replace('.', '_')
                assertEquals("${type.simpleName}/${field.name}", "${resources.getResourceTypeName(field.getInt(null))}/$name")
            }
        }
        assertEquals("Signage Watchdog", resources.getString(R.string.app_name))
        assertTrue(resources.getDimension(androidx.core.R.dimen.notification_large_icon_width) > 0)
    }
}
