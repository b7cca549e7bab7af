/*
 * Encrypts and decrypts files in independent AES-GCM chunks and writes metadata-free MP4 copies of
 * videos. encryptFile and decryptFile share one loop. Two buffers are swapped so the next chunk is
 * read before the current one is processed, and that read shows whether the current chunk is the
 * last. cipher builds each chunk's Cipher from the key, the chunk index and that last flag, so
 * both directions must count chunks the same way. stripMetadata copies samples from a
 * MediaExtractor into a MediaMuxer and takes the rotation from rotationOf. Every public method
 * deletes its output file when it fails.
 */
package expo.modules.chattiosecurity

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.util.Base64

import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Cifratura a chunk dei media con AES-256-GCM: nonce = 4 byte a zero +
 * indice del chunk big-endian, AAD = 1 sull'ultimo chunk e 0 sugli altri.
 * La chiave è generata qui e restituita al chiamante.
 */
object MediaVault {

    /** 1 MB in chiaro per chunk. Il picco resta di due chunk in memoria, mai il file intero. */
    const val CHUNK = 1 shl 20

    /**
     * Size of the GCM tag appended to every chunk. It matches the 128-bit tag length passed in
     * cipher, so each ciphertext chunk is at most CHUNK + 16 bytes.
     */
    private const val TAG_BYTES = 16

    /** Cifra un file (Uri) nel file di destinazione e restituisce chiave e dimensione. */
    fun encryptFile(context: Context, inUri: String, outUri: String): Map<String, Any> {
        // A fresh random key is made for each call, so chunk indices, and with them nonces, never
        // repeat under one key.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val out = fileOf(outUri)
        try {
            open(context, inUri).use { input ->
                out.outputStream().buffered().use { output ->
                    var index = 0L
                    var buf = ByteArray(CHUNK)
                    var spare = ByteArray(CHUNK)

                    // An empty input gives n = 0 and still produces one last chunk holding only a
                    // 16-byte tag.
                    var n = readFully(input, buf)
                    while (true) {
                        // Leggere il prossimo chunk prima di cifrare il corrente è
                        // l'unico modo di sapere se quello è l'ultimo.
                        val m = if (n == CHUNK) readFully(input, spare) else 0
                        // When n < CHUNK the input has ended, so m is forced to 0. For a 2.5 MB
                        // file the chunks are 1 MB (index 0), 1 MB (index 1) and 0.5 MB (index 2,
                        // last). A file of exactly 2 MB ends on chunk 1, because the read after it
                        // returns 0, so no empty trailing chunk is written.
                        val isLast = m == 0
                        // doFinal returns n + 16 bytes, so the 2.5 MB example grows by 3 × 16
                        // bytes.
                        output.write(cipher(Cipher.ENCRYPT_MODE, key, index, isLast).doFinal(buf, 0, n))
                        if (isLast) break
                        index += 1
                        // The swap makes the chunk just read in spare the current one, and the old
                        // buffer is reused, so only two buffers are ever allocated.
                        buf = spare.also { spare = buf }
                        n = m
                    }
                }
            }
        } catch (error: Exception) {
            // A failing write leaves nothing behind; the original exception is rethrown unchanged.
            out.delete()  // mai un contenitore monco da decifrare
            throw error
        }
        // The key comes back as Base64 without line breaks, the form decryptFile decodes. The size
        // is the length of the encrypted file.
        return mapOf("key" to Base64.encodeToString(key, Base64.NO_WRAP), "size" to out.length().toDouble())
    }

    /**
     * Unlike encryptFile, both ends are resolved only through fileOf, so content Uris are not read
     * here.
     */
    fun decryptFile(inUri: String, outUri: String, keyB64: String) {
        val key = Base64.decode(keyB64, Base64.NO_WRAP)
        if (key.size != 32) {
            throw IllegalArgumentException("Chiave del video non valida")
        }
        val out = fileOf(outUri)
        try {
            fileOf(inUri).inputStream().buffered().use { input ->
                out.outputStream().buffered().use { output ->
                    var index = 0L
                    // The buffer is one full ciphertext chunk, so a full read means a non-final
                    // chunk of an untruncated file.
                    var buf = ByteArray(CHUNK + TAG_BYTES)
                    var spare = ByteArray(buf.size)

                    var n = readFully(input, buf)
                    // Come in cifratura, si legge il chunk successivo per sapere se il
                    // corrente è l'ultimo; meno di un tag GCM vuol dire file troncato.
                    while (n >= TAG_BYTES) {
                        val m = if (n == buf.size) readFully(input, spare) else 0
                        val isLast = m == 0
                        // ⚠ doFinal convalida il tag GCM PRIMA di scrivere in out.
                        output.write(cipher(Cipher.DECRYPT_MODE, key, index, isLast).doFinal(buf, 0, n))
                        // Success requires a chunk decrypted with the last flag set. Truncation at
                        // a chunk boundary leaves a final chunk that was encrypted with AAD 0 but
                        // is checked with AAD 1, so its tag fails.
                        if (isLast) return
                        index += 1
                        buf = spare.also { spare = buf }
                        n = m
                    }
                    // Reached when fewer than 16 bytes remain, for example an empty file or a tail
                    // of 10 bytes. The generic handler below deletes the output and rethrows.
                    throw SecurityException("Video alterato")
                }
            }
        } catch (error: AEADBadTagException) {
            // This handler must stay before the generic one, which would otherwise catch the tag
            // failure. Plaintext already written from earlier chunks is deleted here.
            out.delete()
            throw SecurityException("Video alterato")
        } catch (error: Exception) {
            out.delete()
            throw error
        }
    }

    /**
     * Copia audio e video senza ricodificare, così il file in uscita non porta
     * con sé i metadati dell'originale. Le tracce non audio/video restano fuori;
     * serve almeno una traccia video.
     */
    fun stripMetadata(context: Context, inUri: String, outUri: String) {
        val out = fileOf(outUri)
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            // The source may be a content or file Uri; the output is always a plain file path.
            extractor.setDataSource(context, Uri.parse(inUri), null)
            // The output is always an MPEG-4 container, whatever the input container is.
            muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            // Il muxer non copia la rotazione dell'originale: senza questo
            // suggerimento il video risulterebbe ruotato.
            rotationOf(context, inUri)?.let(muxer::setOrientationHint)

            val tracks = HashMap<Int, Int>() // indice estrattore -> indice muxer
            // The buffer starts at 1 MB and grows to the largest KEY_MAX_INPUT_SIZE any kept track
            // declares, so every sample fits in readSampleData.
            var bufferSize = 1 shl 20
            var hasVideo = false
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
                hasVideo = hasVideo || mime.startsWith("video/")
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
                // Only kept tracks are selected, so the extractor yields samples only from audio
                // and video tracks.
                extractor.selectTrack(index)
                tracks[index] = muxer.addTrack(format)
            }
            // This is thrown before start(), so the catch deletes the output and finally releases
            // both objects.
            if (!hasVideo) throw IllegalArgumentException("Il file non contiene un video")

            // All addTrack calls must come before start(), which is why the track loop finishes
            // first.
            muxer.start()
            val buffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder())
            val info = MediaCodec.BufferInfo()
            while (true) {
                // Clearing resets the position so each sample is written from offset 0, which
                // matches the offset passed in info.
                buffer.clear()
                // A negative size means the extractor has no more samples.
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                tracks[extractor.sampleTrackIndex]?.let { target ->
                    info.set(0, size, extractor.sampleTime,
                        if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                            MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    // The extractor's sync flag becomes the muxer's key-frame flag; the time and
                    // size are copied as they are.
                    muxer.writeSampleData(target, buffer, info)
                }
                extractor.advance()
            }
            // stop() finishes the MP4 file; without it the output is not a complete file.
            muxer.stop()
        } catch (error: Exception) {
            out.delete()
            throw error
        } finally {
            // release può sollevare (ad esempio se il muxer non è mai partito):
            // l'errore si ignora per non mascherare quello vero.
            try { muxer?.release() } catch (_: Exception) { }
            // The extractor is released on every path, success or failure.
            extractor.release()
        }
    }

    /** Gradi di rotazione salvati nel file, se presenti. */
    private fun rotationOf(context: Context, uri: String): Int? {
        // A separate retriever opens the source a second time only to read the rotation.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, Uri.parse(uri))
            // A stored value of "90" gives 90. A missing or non-numeric value gives null, and then
            // no orientation hint is set.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull()
        } catch (_: Exception) {
            null
        } finally {
            retriever.release()
        }
    }

    /**
     * A new Cipher is built for every chunk because each chunk has its own IV and its own AAD.
     */
    private fun cipher(mode: Int, key: ByteArray, index: Long, last: Boolean): Cipher {
        // The IV is 12 bytes: 4 zero bytes followed by the 8-byte big-endian index. Index 1 gives
        // eleven zero bytes and a final 01.
        val iv = ByteBuffer.allocate(12).putInt(0).putLong(index).array()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            // A 128-bit tag adds TAG_BYTES to every chunk.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            // L'AAD marca l'ultimo chunk: un file troncato non passa la verifica.
            updateAAD(byteArrayOf(if (last) 1 else 0))
        }
    }

    private fun open(context: Context, uri: String): InputStream {
        val parsed = Uri.parse(uri)
        // The content scheme goes through the ContentResolver; any other string is treated as a
        // file path or file Uri.
        val raw = if (parsed.scheme == "content") {
            context.contentResolver.openInputStream(parsed)
                ?: throw IllegalArgumentException("File non leggibile")
        } else {
            fileOf(uri).inputStream()
        }
        // The stream is wrapped only if it is not already buffered.
        return if (raw is BufferedInputStream) raw else BufferedInputStream(raw)
    }

    /** Accetta sia la Uri (`file://…`) sia un percorso secco. */
    private fun fileOf(uri: String): File = File(Uri.parse(uri).path ?: uri)

    /** Riempie il buffer salvo a fine file: read() può restituire meno byte di quelli chiesti. */
    private fun readFully(input: InputStream, buffer: ByteArray): Int {
        // The result is less than buffer.size only at end of stream. For example, 300 KB left
        // gives 300 KB, and an exhausted stream gives 0.
        var filled = 0
        while (filled < buffer.size) {
            val n = input.read(buffer, filled, buffer.size - filled)
            if (n < 0) break
            filled += n
        }
        return filled
    }
}
