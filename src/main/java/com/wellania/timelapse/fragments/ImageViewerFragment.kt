/*
 * Shows the image file named by the navigation arguments as swipeable pages: the main image and,
 * when the depth flag is set, two more images that follow separator markers in the same bytes.
 * onCreateView builds a ViewPager2 whose adapter reads the shared bitmaps list. onViewCreated then
 * reads and decodes the file on an IO coroutine. Each decoded, orientation-corrected bitmap is
 * posted to the pager's thread, which appends it and refreshes the adapter, so pages appear in
 * decode order.
 */
package com.wellania.timelapse.fragments

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.ImageViewerFragmentArgs
import utils.GenericListAdapter
import utils.orientationMatrix
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import kotlin.math.max

class ImageViewerFragment: Fragment() {
    // Use the 'by navArgs()' Kotlin property delegate from the navigation artifact
    // to access the fragment arguments
    private val args: ImageViewerFragmentArgs by navArgs()

    private fun decodeOptions(bytes: ByteArray, offset: Int, length: Int) = BitmapFactory.Options().apply {
        // The bounds are read first, so the sample size below sees the image's real size.
        inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, offset, length, this)
        inJustDecodeBounds = false
        // For a 4000x3000 image the sample size is max(4000/1024+1, 3000/1024+1) = max(4, 3) = 4;
        // images with both sides at most 1024 keep the default size.
        if (max(outHeight, outWidth) > 1024) {
            inSampleSize = max(outWidth / 1024 + 1,
                                        outHeight / 1024 + 1)
        }
    }

    /**
     * Built on first decode from the orientation argument, then reused for every page.
     */
    private val transformation: Matrix by lazy {
        orientationMatrix(args.orientation)
    }

    private val depthAvailable: Boolean by lazy {
        args.depth
    }

    /**
     * Backs the pager's adapter, and is only appended to from addItemAndRefresh, which runs
     * through view.post rather than on the IO coroutine.
     */
    private val bitmaps = mutableListOf<Bitmap>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view as ViewPager2
        lifecycleScope.launch(Dispatchers.IO) {
            val bytes = readFileBytes()
            // The main image is decoded and posted first, so it is always the first page.
            postBitmapToView(view, decodeBitmap(bytes, 0, bytes.size))

            // Handle depth data
            if (depthAvailable) {
                try {
                    // start1 is the offset just past the first marker found from byte 2; a marker
                    // at bytes 500 and 501 gives 502, and the next search starts there.
                    val start1 = findSeparator(bytes, 2)
                    postBitmapToView(view, decodeBitmap(bytes, start1, bytes.size - start1))
                    val start2 = findSeparator(bytes, start1)
                    postBitmapToView(view, decodeBitmap(bytes, start2, bytes.size - start2))
                } catch (e: RuntimeException) {
                    Log.e(TAG, "Invalid start marker for depth or confidence data")
                }
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val viewPager: ViewPager2 = ViewPager2(requireContext()).apply {
            // Keeps two pages on each side bound, enough for all three images.
            offscreenPageLimit = 2
            adapter = GenericListAdapter(
                    bitmaps, itemViewFactory = { createImageView() },
                    onBind = { view, item, _ ->
                        val imageView = view as ImageView
                        Glide.with(view).load(item).into(imageView)
                    })
        }
        return viewPager
    }

    private fun postBitmapToView(view: ViewPager2, bitmap: Bitmap): Boolean {
        // The Boolean from post tells whether the update was queued; the caller ignores it.
        return view.post { addItemAndRefresh(view, bitmap) }
    }

    private fun decodeBitmap(bytes: ByteArray, offset: Int, length: Int): Bitmap {
        // Each image is decoded twice, once for its bounds in decodeOptions and once here. A null
        // decode result fails the non-null Bitmap declaration with a NullPointerException.
        val bitmap: Bitmap = BitmapFactory.decodeByteArray(bytes, offset, length, decodeOptions(bytes, offset, length))

        // Apply the orientation transformation to the decoded bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                transformation, true)
    }

    private fun addItemAndRefresh(view: ViewPager2, bitmap: Bitmap) {
        bitmaps.add(bitmap)
        // Rebinds every page, because the list only grows and no item range is given.
        view.adapter!!.notifyDataSetChanged()
    }

    private fun createImageView(): ImageView {
        val view = ImageView(requireContext())
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    private fun readFileBytes(): ByteArray {
        val file = File(args.filePath)
        val input = BufferedInputStream(FileInputStream(file))
        val bytes = ByteArray(input.available())
        input.read(bytes)
        input.close()
        return bytes
    }

    companion object {
        private val TAG =ImageViewerFragment::class.java.simpleName

        // Byte markers used to separate the main, depth and confidence images
        private val SEPARATOR_MARKERS = arrayOf(0xFF.toByte().toInt(), 0xD9.toByte().toInt())

        private fun findSeparator(bytes: ByteArray, start: Int): Int {
            // Identify the start offset of the next embedded image
            for (i in start until bytes.size - 1) {
                // Both sides are sign-extended bytes, so 0xFF compares as -1 on each side; a plain
                // 0xFF Int would never match.
                if (bytes[i].toInt() == SEPARATOR_MARKERS[0] &&
                        bytes[i + 1].toInt() == SEPARATOR_MARKERS[1]) {
                    // The loop stops one byte before the end, so i + 1 stays in bounds.
                    return i + 2
                }
            }
            // Caught in onViewCreated, which ends the depth pages.
            throw RuntimeException("Separator marker not found in buffer (${bytes.size})")
        }
    }
}
