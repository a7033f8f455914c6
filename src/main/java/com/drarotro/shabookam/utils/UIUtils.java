/*
 * Static view and image helpers: dp-to-pixel conversion, width animations that open or close a
 * view horizontally, a RenderScript blur, and downscaling of images to JPEG bytes. The blur first
 * copies its input into a new ARGB_8888 bitmap through RGB565toARGB888. The Uri overload of
 * scaledAndCompressed decodes the image through MediaStore and then hands it to the Bitmap
 * overload. No state is shared between calls.
 */
package com.drarotro.shabookam.utils;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UIUtils {

    public static float convertDpToPixel(float dp, Context context){
        // Multiplies by display density without rounding, so 16 dp at density 2.0 gives 32.0 px;
        // dpToPx below rounds to an int instead.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static void expand(final View v, int duration, AnimatorListenerAdapter animatorListenerAdapter, final int width) {
        v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The measured height is fixed once before the animation and applied again on every frame
        // while only the width grows.
        final int targetHeight = v.getMeasuredHeight();

        // Width animates from 0 to the width passed in, not to a measured width, so the caller
        // decides the final size.
        ValueAnimator animator = ValueAnimator.ofInt(0, width);
        animator.addUpdateListener(valueAnimator -> {
            // The view is made visible on the first frame, so it can start out hidden and still
            // appear as it opens.
            v.setVisibility(View.VISIBLE);
            v.getLayoutParams().width = (int) valueAnimator.getAnimatedValue();
            v.getLayoutParams().height = targetHeight;
            v.requestLayout();
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);
        // The caller's listener receives the animation's start and end callbacks.
        animator.addListener(animatorListenerAdapter);
        animator.start();
    }

    public static void collapse(final View v, int duration, AnimatorListenerAdapter animatorListenerAdapter) {
        v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Starts from the width currently set in the layout params; the view is not hidden at the
        // end, only left at zero width.
        final int initialWidth = v.getLayoutParams().width;
        ValueAnimator animator = ValueAnimator.ofInt(initialWidth, 0);
        animator.addUpdateListener(valueAnimator -> {
            v.getLayoutParams().width = (int) valueAnimator.getAnimatedValue();
            v.requestLayout();
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);
        animator.addListener(animatorListenerAdapter);
        animator.start();
    }

    public static int dpToPx(int dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies by density and Math.round turns the result into whole pixels,
        // e.g. 3 dp at density 1.5 gives 4.5, rounded to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    @SuppressWarnings("ConstantConditions")
    public static Bitmap blurRenderScript(Context context, Bitmap smallBitmap, int radius) {

        try {
            // If the copy throws, the exception is printed and the original bitmap is blurred as
            // it is.
            smallBitmap = RGB565toARGB888(smallBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The output bitmap has the input's size and the four-byte-per-pixel format that the U8_4
        // element expects.
        Bitmap bitmap = Bitmap.createBitmap(
                smallBitmap.getWidth(), smallBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        // A new RenderScript context is created on each call and released by destroy after the
        // result is copied out.
        RenderScript renderScript = RenderScript.create(context);

        Allocation blurInput = Allocation.createFromBitmap(renderScript, smallBitmap);
        Allocation blurOutput = Allocation.createFromBitmap(renderScript, bitmap);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript));
        blur.setInput(blurInput);
        blur.setRadius(radius); // radius must be 0 < r <= 25
        blur.forEach(blurOutput);

        // Copies the blurred pixels from the allocation into the output bitmap before the context
        // is destroyed.
        blurOutput.copyTo(bitmap);
        renderScript.destroy();

        return bitmap;

    }

    private static Bitmap RGB565toARGB888(Bitmap img) {
        // getPixels yields ARGB ints whatever the source config, so writing them into an ARGB_8888
        // bitmap converts the format; the array holds all width times height pixels in memory at
        // once.
        int numPixels = img.getWidth() * img.getHeight();
        int[] pixels = new int[numPixels];

        //Get pixels.  Each int is the color values for one pixel.
        img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        //Create a Bitmap of the appropriate format.
        Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

        //Set RGB pixels.
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }

    public static ByteArrayOutputStream scaledAndCompressed(Context context, Uri fileUri, int maxWidth, int maxHeight) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), fileUri);
            return scaledAndCompressed(bitmap, maxWidth, maxHeight);

        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure the returned stream is empty, so callers get zero bytes instead of
            // an exception.
            return out;
        }


    }

    public static ByteArrayOutputStream scaledAndCompressed(Bitmap bitmap, int maxWidth, int maxHeight) {
        int finalWidth;
        int finalHeight;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Wider images are capped by maxWidth and tall or square ones by maxHeight, so only one
        // limit applies per image, and images are never enlarged: 4000x3000 with maxWidth 1280
        // becomes 1280x960, and 1000x2000 with maxHeight 800 becomes 400x800.
        if (bitmap.getWidth() > bitmap.getHeight()) {

            if (bitmap.getWidth() > maxWidth)
                finalWidth = maxWidth;
            else
                finalWidth = bitmap.getWidth();

            // The other side keeps the aspect ratio and is truncated to an int.
            finalHeight = (int) ((double) finalWidth / bitmap.getWidth() * bitmap.getHeight());

        } else {
            if (bitmap.getHeight() > maxHeight)
                finalHeight = maxHeight;
            else
                finalHeight = bitmap.getHeight();

            finalWidth = (int) ((double) finalHeight / bitmap.getHeight() * bitmap.getWidth());
        }
        Bitmap scaledImage = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);

        // Encodes as JPEG at quality 70 into the in-memory stream that is returned.
        scaledImage.compress(Bitmap.CompressFormat.JPEG, 70, out);

        return out;
    }
}
