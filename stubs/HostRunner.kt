// The host's side of a run on Robolectric (not app code): the Android keystore stand-in is
// installed before Robolectric creates the app, as a device has its keystore before any app starts.
package stubs

import org.robolectric.RobolectricTestRunner

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        KeystoreStandIn.install()
    }
}
