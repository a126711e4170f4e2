package cat.face.android

/**
 * Robolectric's stand-in for the device's part: Android gives the app a native library folder,
 * which Fresco's SoLoader reads; Robolectric leaves it unset. Robolectric uses this class in place
 * of FaceCatApp for its "Test" name.
 */
class TestFaceCatApp : FaceCatApp() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = filesDir.path
        super.onCreate()
    }
}
