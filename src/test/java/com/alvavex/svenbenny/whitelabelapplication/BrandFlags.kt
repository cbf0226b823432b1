/*
 * A Robolectric shadow of Resources: its getBoolean answers true for any id in the shared on set
 * and otherwise calls the real method through a reflector. The set is static, so a test fills it
 * before the code under test reads the flag and clears it afterwards.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Brand switches (bool resources) another brand's build sets differently, e.g. a Google
 * single-issue brand: a test names the flags it turns on in [on] and registers this shadow with
 * @Config(shadows = [BrandFlags::class]). Every other resource reads as the app's own.
 */
@Implements(Resources::class)
class BrandFlags : ShadowResources() {

    /**
     * The Resources instance this shadow is attached to.
     */
    @RealObject
    private lateinit var realResources: Resources

    /**
     * A listed id always reads true; a flag cannot be forced to false this way.
     */
    @Implementation
    fun getBoolean(id: Int): Boolean =
            on.contains(id) || reflector(ResourcesReflector::class.java, realResources).getBoolean(id)

    @ForType(Resources::class)
    interface ResourcesReflector {
        @Direct
        fun getBoolean(id: Int): Boolean
    }

    companion object {
        @JvmField
        val on = HashSet<Int>()
    }
}
