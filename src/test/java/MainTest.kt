/*
 * Tests the command-line entry point end to end by launching MainKt in a separate JVM and
 * capturing its exit code, stdout and stderr. Successful runs are checked through the shape of the
 * output: a header line, a blank line, then Base64 data and key joined by "##". The decoded
 * lengths must match the plain text package##signature##data. Refused runs must exit with 1, give
 * the reason on stderr and print usage on stdout.
 */
import java.io.File
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Runs MainKt in a child JVM, since main ends in exitProcess. */
class MainTest {
    private class Run(val exit: Int, val out: String, val err: String)

    private fun run(vararg argv: String): Run {
        val java = File(System.getProperty("java.home"), "bin/java").path
        /**
         * Reusing this JVM's classpath lets the child find MainKt and its dependencies, and argv
         * is passed on unchanged.
         */
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "MainKt", *argv).start()
        val out = process.inputStream.bufferedReader().readText()
        val err = process.errorStream.bufferedReader().readText()
        return Run(process.waitFor(), out, err)
    }

    /** Each 245-byte chunk of the plain text is AES-encrypted and padded on its own. */
    private fun assertEncrypted(run: Run, plain: String) {
        assertEquals(0, run.exit, run.err)
        val lines = run.out.lines()
        assertEquals(listOf("---Encrypted data and key as below ------", ""), lines.take(2))
        val (data, key) = lines[2].split("##")
        val n = plain.toByteArray(Charsets.UTF_8).size
        // Each full chunk adds 256 bytes, and a partial chunk of r bytes rounds up to the next
        // 16-byte block. The 32-byte text in the first test gives 0 + (32 / 16 + 1) * 16 = 48.
        val expected = n / 245 * 256 + if (n % 245 > 0) (n % 245 / 16 + 1) * 16 else 0
        assertEquals(expected, Base64.getDecoder().decode(data).size)
        assertEquals(256, Base64.getDecoder().decode(key).size)
    }

    private fun assertRefused(run: Run, message: String) {
        assertEquals(1, run.exit)
        assertTrue(run.err.contains(message), run.err)
        assertTrue(run.out.contains("Usage:"), run.out)
    }

    @Test
    fun encryptsInlineValues() {
        assertEncrypted(run("-p", "com.example.app", "-d", "hello12345", "-s", "SIG"), "com.example.app##SIG##hello12345")
    }

    @Test
    fun readsTrimmedFilesUnlessInlineValuesAreGiven() {
        val dataFile = File.createTempFile("data", ".txt").apply { writeText("file-data\n"); deleteOnExit() }
        val signatureFile = File.createTempFile("signature", ".txt").apply { writeText("SIG\n"); deleteOnExit() }
        assertEncrypted(run("-p", "com.example.app", "-dp", dataFile.path, "-sp", signatureFile.path), "com.example.app##SIG##file-data")
        // Inline -d and -s take precedence over the paths, so the missing files are never read
        // here, unlike in the refused case below.
        assertEncrypted(run("-p", "com.example.app", "-d", "hello12345", "-dp", "/missing", "-s", "SIG", "-sp", "/missing"), "com.example.app##SIG##hello12345")
    }

    @Test
    fun refusesMissingUnknownUnreadableAndEmptyValues() {
        assertRefused(run("-p", "com.example.app", "-d", "hello"), "Provide package name")
        assertRefused(run("-x"), "-x")
        assertRefused(run("-p", "com.example.app", "-dp", "/missing", "-s", "SIG"), "Error reading data")
        assertRefused(run("-p", "com.example.app", "-d", "", "-s", "SIG"), "Received empty data")
    }

    @Test
    fun printsUsageOnceForHelp() {
        val run = run("-h")
        assertEquals(0, run.exit)
        // Counting the split parts minus one gives the number of times "Usage:" appears.
        assertEquals(1, run.out.split("Usage:").size - 1, run.out)
        assertEquals("", run.err)
    }
}
