package it.nwp.igclogger

import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before

/**
 * Robolectric gives each test new app folders but keeps static state in one sandbox: the
 * FileProvider's cached roots and the logging service's flag are reset around each test.
 */
abstract class AppTest {
    @Before fun freshFileProvider() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as HashMap<*, *>).clear()
    }

    @After fun serviceStopped() { IgcLoggerService.isRunning = false }
}
