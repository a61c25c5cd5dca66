package app.seltedor.ime.audio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import app.seltedor.ime.debug.DebugLog
import java.io.File
import java.nio.ByteBuffer

/**
 * Splits a long M4A recording into duration-bounded pieces before upload.
 *
 * Samples are remuxed as-is (no re-encoding). If the platform can't extract or
 * remux the samples, the original file is returned instead.
 */
object AudioChunker {
    /** 45 s per piece. */
    private const val CHUNK_US = 45_000_000L

    private const val CHUNK_DIR = "chunks"

    /**
     * Returns the chunk files in order, or a single-element list of [source]
     * when chunking isn't possible or isn't needed. On any exception the caller
     * gets [source] unchanged.
     */
    fun split(context: Context, source: File): List<File> {
        // A missing or empty file is returned unchanged, with nothing created.
        if (!source.exists() || source.length() == 0L) return listOf(source)

        val extractor = MediaExtractor()
        val pieces = mutableListOf<File>()
        var muxer: MediaMuxer? = null
        var muxerTrack = -1
        try {
            extractor.setDataSource(source.absolutePath)

            // Find the audio track.
            var sourceTrack = -1
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                if (mime != null && mime.startsWith("audio/")) {
                    sourceTrack = i
                    break
                }
            }
            if (sourceTrack < 0) return listOf(source)

            val format = extractor.getTrackFormat(sourceTrack)
            val totalDurationUs = if (format.containsKey(MediaFormat.KEY_DURATION))
                format.getLong(MediaFormat.KEY_DURATION) else 0L
            // Known and short enough to upload directly: don't chunk. Without a duration hint, try splitting.
            if (totalDurationUs in 1L..CHUNK_US) return listOf(source)

            extractor.selectTrack(sourceTrack)

            val dir = File(context.filesDir, CHUNK_DIR).apply { mkdirs() }
            // Clear leftovers from earlier splits.
            dir.listFiles()?.forEach { it.delete() }

            // Each sample must fit in 256 KiB. A larger one makes the read fail, the catch runs,
            // and the source is returned.
            val buf = ByteBuffer.allocate(256 * 1024)
            val info = MediaCodec.BufferInfo()
            var chunkIndex = 0
            var chunkStartUs = -1L

            while (true) {
                val sampleTime = extractor.sampleTime
                if (sampleTime < 0) break

                // Start a new output segment at the first sample after the previous one closed.
                if (muxer == null) {
                    val outFile = File(dir, "${source.nameWithoutExtension}_seg$chunkIndex.m4a")
                    muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                    // Reuse the source MediaFormat (already has csd-0, sample rate, etc).
                    muxerTrack = muxer.addTrack(format)
                    muxer.start()
                    chunkStartUs = sampleTime
                    pieces.add(outFile)
                }

                val size = extractor.readSampleData(buf, 0)
                if (size < 0) break

                info.offset = 0
                info.size = size
                // Timestamps are rebased so every piece starts at 0.
                info.presentationTimeUs = sampleTime - chunkStartUs
                // The extractor's sync flag maps to the muxer's key-frame flag.
                info.flags = if (0 != (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC))
                    MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                muxer.writeSampleData(muxerTrack, buf, info)

                extractor.advance()

                // Close the segment once it reaches the chunk length. Compressed samples are
                // copied unchanged; only the bitstream is cut at sample boundaries.
                if (info.presentationTimeUs >= CHUNK_US) {
                    muxer.stop()
                    muxer.release()
                    muxer = null
                    chunkIndex++
                }
            }

            // Fewer than two pieces: discard them and use the original.
            if (pieces.size < 2) {
                pieces.forEach { it.delete() }
                return listOf(source)
            }
            return pieces
        } catch (e: Exception) {
            DebugLog.d(context, "chunk", "split failed: ${e.message}")
            pieces.forEach { it.delete() }
            return listOf(source)
        } finally {
            // When the loop ends, the last, partial segment is still open; it is stopped and
            // released here on every path.
            try { muxer?.stop() } catch (_: Exception) { /* already closed */ }
            try { muxer?.release() } catch (_: Exception) { /* already closed */ }
            extractor.release()
        }
    }
}
