/*
 * Tests the update check against a local backend and the content provider that hands downloaded
 * update APKs to the installer. check turns UpdateChecker's callback into a return value by
 * waiting with idleUntil until the callback has stored a status. The provider test writes files
 * into the app's external Downloads folder and reads them back through the content resolver.
 */
package vn.bribemex.gioyoutubebe

import android.os.Environment
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun check(): UpdateChecker.Status {
        var result: UpdateChecker.Status? = null
        // Only the status is checked; the second callback argument is ignored.
        UpdateChecker.check(app) { status, _ -> result = status }
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun feedVersionIsComparedWithTheInstalledOne() {
        // Stopped in finally so the backend is shut down even when an assertion fails.
        val backend = Backend()
        try {
            assertEquals(1L, UpdateChecker.installedVersionCode(app))
            // Installed version 1 is older than the feed; once the package info is raised to 2 the
            // same feed reads as up to date, and with the stub server stopped the check reports
            // FAILED.
            assertEquals(UpdateChecker.Status.UPDATE_AVAILABLE, check())
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
            assertEquals(UpdateChecker.Status.UP_TO_DATE, check())
            backend.stub.stop()
            assertEquals(UpdateChecker.Status.FAILED, check())
        } finally {
            backend.stop()
        }
    }

    @Test
    fun providerServesOnlyUpdateApks() {
        val provider = Robolectric.setupContentProvider(UpdateFileProvider::class.java, UpdateFileProvider.AUTHORITY)
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.apply { mkdirs() }
        File(dir, "ytime-1.apk").writeText("apk")
        File(dir, "notes.txt").writeText("secret")
        val resolver = app.contentResolver
        assertEquals("apk", resolver.openInputStream(UpdateFileProvider.uriFor("ytime-1.apk"))!!.reader().readText())
        assertEquals("application/vnd.android.package-archive", resolver.getType(UpdateFileProvider.uriFor("ytime-1.apk")))
        // Refused: a file that is not an APK, an APK name with no such file, and an encoded ../
        // path; each must surface as FileNotFoundException.
        for (name in listOf("notes.txt", "ytime-2.apk", "ytime-%2E%2E%2Fnotes.apk"))
            assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(UpdateFileProvider.uriFor(name)) }
        // The provider serves read-only, so asking for read-write mode is refused as well.
        assertThrows(FileNotFoundException::class.java) {
            provider.openFile(UpdateFileProvider.uriFor("ytime-1.apk"), "rw")
        }
    }
}
