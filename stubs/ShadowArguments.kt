/*
 * Stand-in for React Native's native maps, whose code can't load on a JVM: Arguments.createMap()
 * hands back a JavaOnlyMap.
 */
package com.brireno.rn.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        /**
         * React Native returns a WritableNativeMap here; this shadow returns a JavaOnlyMap.
         */
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}
