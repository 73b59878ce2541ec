/*
 * Checks that each id in the app's R class, and in the RecyclerView and Coil R classes, resolves
 * in the packaged table to a resource of the same type and name. It walks each R class's nested
 * type classes by reflection.
 */
package com.evridor.apps.digitalsignage

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

/** Every id that the committed R classes hold names its own resource in the packaged table. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ResourcesTest {
    @Test
    fun committedIdsResolveToTheirResources() {
        Device.boot()
        val resources = RuntimeEnvironment.getApplication().resources
        for (r in listOf(R::class.java, androidx.recyclerview.R::class.java, coil.base.R::class.java)) {
            // styleable holds int arrays and attribute indexes, not resource ids, so it is
            // skipped.
            for (type in r.declaredClasses.filter { it.simpleName != "styleable" }) {
                for (field in type.declaredFields) {
                    // R field names turn the dots of entry names into underscores (entry Theme.App
                    // becomes field Theme_App), so dots are replaced before comparing.
                    val name = resources.getResourceEntryName(field.getInt(null)).replace('.', '_')
                    assertEquals("${type.simpleName}/${field.name}", "${resources.getResourceTypeName(field.getInt(null))}/$name")
                }
            }
        }
        assertEquals("Digital Signage", resources.getString(R.string.app_name))
    }
}
