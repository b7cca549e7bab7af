/*
 * Tests the module's media functions under Robolectric: stripVideoMetadata against tracks faked
 * with ShadowMediaExtractor, and encryptFile and decryptFile on a seeded random plaintext. The
 * video tests check that only the video track's samples reach the output and that a file without
 * video is refused with nothing written. The vault tests round-trip a plaintext spanning several
 * chunks, then alter the ciphertext, cut it short or pass a wrong-sized key, expecting an
 * exception and no output file.
 */
package expo.modules.chattiosecurity

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import expo.modules.kotlin.modules.ModuleDefinition
import it.dranelia.app.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class MediaVaultTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private lateinit var definition: ModuleDefinition

    @Before
    fun start() {
        definition = DraneliaSecurityModule().start(activity.application, activity)
    }

    private fun source(vararg tracks: Pair<String, String>): File {
        val file = folder.newFile()
        // The shadow extractor and retriever answer only for the same DataSource the module later
        // opens, so the key is built from the file's path.
        val dataSource = DataSource.toDataSource(activity, Uri.parse(file.path))
        tracks.forEach { (mime, samples) ->
            ShadowMediaExtractor.addTrack(dataSource, MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }, samples.toByteArray())
        }
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90")
        return file
    }

    @Test
    fun strippedCopyKeepsTheVideoAndDropsOtherTracks() {
        val input = source("video/avc" to "VIDEO-SAMPLES", "text/vtt" to "SUBTITLES")
        val output = File(folder.root, "clean.mp4")
        definition.call("stripVideoMetadata", input.path, output.path)
        // ISO_8859_1 maps each byte to one character, so ASCII sample text can be searched for in
        // binary output without decoding errors.
        val written = output.readText(Charsets.ISO_8859_1)
        assertTrue(written.contains("VIDEO-SAMPLES"))
        assertFalse(written.contains("SUBTITLES"))
    }

    @Test
    fun fileWithoutVideoFailsAndLeavesNoOutput() {
        val input = source("audio/mp4a-latm" to "AUDIO-SAMPLES")
        val output = File(folder.root, "clean.mp4")
        assertThrows(IllegalArgumentException::class.java) {
            definition.call("stripVideoMetadata", input.path, output.path)
        }
        // The failure must come before any output file is created.
        assertFalse(output.exists())
    }

    /**
     * A fixed seed gives the same bytes every run; the size is two full chunks plus a 1000-byte
     * tail, so three chunks in all.
     */
    private val plain = Random(7).nextBytes(2 * MediaVault.CHUNK + 1000)

    @Suppress("UNCHECKED_CAST")
    private fun encrypt(): Pair<File, String> {
        val input = folder.newFile().apply { writeBytes(plain) }
        val encrypted = File(folder.root, "vault.bin")
        val result = definition.call("encryptFile", input.path, encrypted.path) as Map<String, Any>
        // The reported size must equal the encrypted file's length, given as a Double.
        assertEquals(encrypted.length().toDouble(), result["size"])
        return encrypted to result["key"] as String
    }

    @Test
    fun encryptedFileDecryptsBackAcrossChunks() {
        val (encrypted, key) = encrypt()
        // Each chunk adds 16 bytes: three chunks give plain.size + 48.
        assertEquals(plain.size + 3 * 16L, encrypted.length())
        val output = File(folder.root, "out.mp4")
        definition.call("decryptFile", encrypted.path, output.path, key)
        assertArrayEquals(plain, output.readBytes())

        val again = File(folder.root, "again.mp4")
        // The AsyncFunctionDecryptFile class invoked directly with the argument array must give
        // the same plaintext as the definition call.
        AsyncFunctionDecryptFile().invoke(arrayOf(encrypted.path, again.path, key))
        assertArrayEquals(plain, again.readBytes())
    }

    @Test
    fun alteredFilesAndWrongKeysFailWithNoOutput() {
        val (encrypted, key) = encrypt()
        val bytes = encrypted.readBytes()
        // Byte 100 lies in the first chunk; one changed byte there must fail decryption.
        val flipped = folder.newFile().apply { writeBytes(bytes.copyOf().also { it[100] = (it[100] + 1).toByte() }) }
        // Keeps exactly the first chunk and its 16 extra bytes, so a file cut on a chunk boundary
        // must also be rejected, not decrypted as a shorter video.
        val cut = folder.newFile().apply { writeBytes(bytes.copyOf(MediaVault.CHUNK + 16)) }
        val output = File(folder.root, "out.mp4")
        for (altered in listOf(flipped, cut)) {
            val error = assertThrows(SecurityException::class.java) {
                definition.call("decryptFile", altered.path, output.path, key)
            }
            assertEquals("Video alterato", error.message)
            assertFalse(output.exists())
        }
        // A key of only 16 bytes must be rejected with IllegalArgumentException, again leaving no
        // output.
        val shortKey = Base64.encodeToString(ByteArray(16), Base64.NO_WRAP)
        assertThrows(IllegalArgumentException::class.java) {
            definition.call("decryptFile", encrypted.path, output.path, shortKey)
        }
        assertFalse(output.exists())
    }
}
