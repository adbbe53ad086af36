/*
 * Wraps a native processor that the constructor creates from the app's assets; later calls reach
 * it through the returned handle. processBuffers hands it one input HardwareBuffer and a frame
 * count, then collects one output buffer per frame as a Bitmap. getOutputImage calls the native
 * peak for an index before returning the stored Bitmap, so processBuffers must run first.
 */
package com.wellania.timelapse.processor;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;

/**
 * Process timelapse frames set using Vulkan.
 */
public final class VulkanImageProcessor {
    private final String apiName;

    private long processorHandle;
    private Context context;
    private Bitmap[] outputImages;

    public VulkanImageProcessor(Context context) {
        apiName = "Vulkan";
        this.context = context;
        AssetManager assetManager = context.getAssets();
        processorHandle = initVulkanProcessor(assetManager);
        // A zero handle marks failed native initialisation; throwing here keeps a half-built
        // instance from being returned.
        if (processorHandle == 0L) {
            throw new RuntimeException("Failed to initialize Vulkan processor");
        }
    }

    private native long initVulkanProcessor(AssetManager assetManager);

    private native boolean configureInputAndOutputHardware(long processorHandle, HardwareBuffer inputBuffer, int numOfImages);

    private native boolean peak(long processorHandle, int index);

    private native HardwareBuffer getOutputHardwareBuffer(long processorHandle, int index);

    public void processBuffers(HardwareBuffer inputBuffer, int numOfImages) {
        boolean success = configureInputAndOutputHardware(processorHandle, inputBuffer, numOfImages);
        if (!success) {
            throw new RuntimeException("Failed to configureInputAndOutput");
        }

        int i = 0;
        // Results are gathered in a local array and stored only after every index succeeds. A
        // failure part-way throws and leaves any earlier outputImages in place.
        Bitmap[] imageBitmaps = new Bitmap[numOfImages];
        while (i < numOfImages) {
            HardwareBuffer output = getOutputHardwareBuffer(processorHandle, i);
            if (output == null) {
                throw new RuntimeException("Failed to getOutputHardwareBuffer at index " + i);
            }

            Bitmap image = Bitmap.wrapHardwareBuffer(output, null);
            if (image == null) {
                throw new RuntimeException("Failed to wrapHardwareBuffer at index " + i);
            }

            // The buffer object is closed once its Bitmap exists, and later calls return the
            // Bitmap rather than this handle.
            output.close();
            imageBitmaps[i] = image;

            i += 1;
        }

        this.outputImages = imageBitmaps;
    }

    /**
     * index must lie from 0 to numOfImages - 1 of the last processBuffers call, and outputImages
     * is null before that call.
     */
    public Bitmap getOutputImage(int index) {
        boolean success = peak(processorHandle, index);
        if (!success) {
            throw new RuntimeException("Failed to produce peak");
        }
        return outputImages[index];
    }
}
