package com.pridenor.hello.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

/**
 * Simple transform, blurring the bitmap.
 */

public class BlurTransform implements Transformation {

    Context context;

    public BlurTransform(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A context of its own for each image, as it is destroyed once the image is blurred.
        RenderScript rs = RenderScript.create(context);

        // Bitmaps in another config than ARGB_8888 (the blur's U8_4), such as animated GIF frames
        // with a null config, are copied into ARGB_8888 first. The returned copy replaces source,
        // and the old source is recycled inside.
        source = fixGifConfiguration(source);

        // Create another bitmap that will hold the results of the filter.
        Bitmap blurredBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        // Allocate memory for Renderscript to work with
        Allocation input = Allocation.createFromBitmap(rs, source);
        Allocation output = Allocation.createFromBitmap(rs, blurredBitmap);

        // Load up an instance of the specific script that we want to use.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(input);

        // Set the blur radius
        script.setRadius(10f);

        // Start the ScriptIntrinisicBlur
        script.forEach(output);

        // Copy the output to the blurred bitmap
        output.copyTo(blurredBitmap);

        rs.destroy();

        // Picasso expects the input bitmap to be recycled when a transformation returns a
        // different bitmap.
        source.recycle();

        return blurredBitmap;
    }

    @Override
    public String key() {
        // Picasso builds its cache key from this, so every instance shares the name "blur". A
        // different radius would need a different key.
        return "blur";
    }

    /**
     * Copies every pixel of source into a new bitmap and recycles source, so only the returned
     * bitmap may be used afterwards.
     */
    private Bitmap fixGifConfiguration(Bitmap source) {
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

        // Every bitmap, an animated GIF frame with a null config included, becomes ARGB_8888.
        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        // And push that back into another Bitmap with a more favorable config
        Bitmap holder = Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
        holder.setPixels(pixels, 0, holder.getWidth(), 0, 0, holder.getWidth(), holder.getHeight());
        source.recycle();
        source = holder;

        return source;
    }
}
