/*
 * Turns an oversized image into JPEG bytes that fit ReportAttach.MAX_IMAGE_BYTES by trying each
 * target side from largest to smallest and, for each side, each quality from highest to lowest,
 * returning the first encoding that fits. Each side decodes the original bytes again at its own
 * sample size, and null means the size is unreadable, decoding failed or nothing fit.
 */
package com.dalvitro.evorag.report

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Android [ImageShrinker]: bounds-decode (reads sizes without decoding pixels),
 * sample down by powers of two to roughly an 800-1600px long edge, scale to the
 * exact target, then step JPEG quality until the result clears the budget.
 */
object AndroidImageShrinker : ImageShrinker {

    private val SIDES = intArrayOf(1600, 1200, 800)
    private val QUALITIES = intArrayOf(85, 70, 55, 40)

    override fun shrink(bytes: ByteArray): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val longest = max(bounds.outWidth, bounds.outHeight)
        if (longest <= 0) return null

        for (side in SIDES) {
            var sample = 1
            // Largest power of two that keeps the decoded long edge at or above the side, e.g.
            // longest 5000 at side 1600: 5000/2=2500 fits, 5000/4=1250 does not, so sample 2
            // decodes about 2500px and scaleTo brings it to 1600.
            while (longest / (sample * 2) >= side) sample *= 2
            val source = BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: return null
            val scaled = scaleTo(source, side)
            try {
                for (quality in QUALITIES) {
                    val out = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    if (out.size() <= ReportAttach.MAX_IMAGE_BYTES) return out.toByteArray()
                }
            } finally {
                // scaleTo returns the source itself when it is already small enough, so that case
                // is recycled once; the finally also runs on the early return, after the bytes are
                // copied out.
                if (scaled !== source) scaled.recycle()
                source.recycle()
            }
        }
        return null
    }

    private fun scaleTo(src: Bitmap, side: Int): Bitmap {
        val longest = max(src.width, src.height)
        if (longest <= side) return src
        val ratio = side.toFloat() / longest
        return Bitmap.createScaledBitmap(
            src,
            max(1, (src.width * ratio).toInt()),
            max(1, (src.height * ratio).toInt()),
            true,
        )
    }
}
