/*
 * Narrows the return type of Glide's RequestBuilder option and load methods to
 * GlideRequest<TranscodeType>, so a chain such as placeholder(...).centerCrop().load(uri) keeps
 * this type from start to end. Each override calls the superclass method and casts the result, and
 * all the behaviour stays in the superclass. The casts hold only while the superclass returns this
 * builder or another object of this class. getDownloadOnlyRequest builds a GlideRequest and clone
 * copies one, so their results keep that type. The @CheckResult marks let lint flag a call whose
 * returned builder is dropped.
 */
package com.drarotro.shabookam.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;

public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so code outside this package gets a GlideRequest from GlideRequests.as and
     * its as*, load and download methods rather than constructing one.
     */
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Builds a request for transcodeClass from the state of other; getDownloadOnlyRequest uses it
     * to switch an existing request to File output.
     */
    GlideRequest(@NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    @Override
    @CheckResult
    protected GlideRequest<File> getDownloadOnlyRequest() {
        // The new builder takes this one's state through the copying constructor and then receives
        // the inherited DOWNLOAD_ONLY_OPTIONS.
        return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }


    @CheckResult
    public GlideRequest<TranscodeType> sizeMultiplier(float value) {
        // Scales the target size by value, which Glide requires to lie between 0 and 1; for
        // example, 0.5 on a 400x400 target loads at 200x200.
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(value);
    }

    @CheckResult
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @CheckResult
    public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
    }

    @CheckResult
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        // When true, a cache miss fails the load instead of fetching from the source.
        return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
    }


    @CheckResult
    public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        // Chooses which of the source data and the transformed resource are written to the disk
        // cache.
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    @CheckResult
    public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
        // The placeholder shows while loading, the fallback when the model is null, and the error
        // image when the load fails; each has a Drawable and a resource-id overload.
        return (GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    @CheckResult
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int id) {
        return (GlideRequest<TranscodeType>) super.placeholder(id);
    }

    @CheckResult
    public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.fallback(drawable);
    }

    @CheckResult
    public GlideRequest<TranscodeType> fallback(@DrawableRes int id) {
        return (GlideRequest<TranscodeType>) super.fallback(id);
    }

    @CheckResult
    public GlideRequest<TranscodeType> error(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.error(drawable);
    }

    @CheckResult
    public GlideRequest<TranscodeType> error(@DrawableRes int id) {
        return (GlideRequest<TranscodeType>) super.error(id);
    }

    @CheckResult
    public GlideRequest<TranscodeType> theme(@Nullable Resources.Theme theme) {
        return (GlideRequest<TranscodeType>) super.theme(theme);
    }

    @CheckResult
    public GlideRequest<TranscodeType> skipMemoryCache(boolean flag) {
        // When true, this request alone bypasses the memory cache.
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(flag);
    }

    @CheckResult
    public GlideRequest<TranscodeType> override(int width, int height) {
        // A fixed pixel size that replaces the target's measured size; override(size) uses the
        // same value for both sides, so override(300) matches override(300, 300).
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    @CheckResult
    public GlideRequest<TranscodeType> override(int size) {
        return (GlideRequest<TranscodeType>) super.override(size);
    }

    @CheckResult
    public GlideRequest<TranscodeType> signature(@NonNull Key key) {
        // The key becomes part of the cache key, so changing it forces a new load for the same
        // model.
        return (GlideRequest<TranscodeType>) super.signature(key);
    }

    @CheckResult
    public <Y> GlideRequest<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y y) {
        // The value's type is tied to the option's type parameter Y, so a mismatch fails at
        // compile time.
        return (GlideRequest<TranscodeType>) super.set(option, y);
    }

    @CheckResult
    public GlideRequest<TranscodeType> decode(@NonNull Class<?> clazz) {
        return (GlideRequest<TranscodeType>) super.decode(clazz);
    }

    @CheckResult
    public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat format) {
        return (GlideRequest<TranscodeType>) super.encodeFormat(format);
    }

    @CheckResult
    public GlideRequest<TranscodeType> encodeQuality(int quality) {
        // Quality from 0 to 100 for encoding transformed bitmaps, in the format chosen through
        // encodeFormat.
        return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
    }

    @CheckResult
    public GlideRequest<TranscodeType> frame(@IntRange(from = 0) long frameTimeMicros) {
        // Frame time in microseconds for decoding video, and it must be non-negative; for example,
        // 1000000 asks for the frame near one second.
        return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
    }

    @CheckResult
    public GlideRequest<TranscodeType> format(@NonNull DecodeFormat decodeFormat) {
        return (GlideRequest<TranscodeType>) super.format(decodeFormat);
    }

    @CheckResult
    public GlideRequest<TranscodeType> disallowHardwareConfig() {
        return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    @CheckResult
    public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (GlideRequest<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @CheckResult
    public GlideRequest<TranscodeType> timeout(int timeout) {
        // Timeout in milliseconds used by Glide's HTTP loading.
        return (GlideRequest<TranscodeType>) super.timeout(timeout);
    }

    @CheckResult
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        // The optional variants apply a transformation only to resource types that support it and
        // skip the others, while the plain variants such as centerCrop require that support.
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @CheckResult
    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @CheckResult
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @CheckResult
    public GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    @CheckResult
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @CheckResult
    public GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    @CheckResult
    public GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    @CheckResult
    public GlideRequest<TranscodeType> circleCrop() {
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    @CheckResult
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    @CheckResult
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap>... transformations) {
        // Transformations passed together are applied one after another, in the order given.
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

    @Deprecated
    public GlideRequest<TranscodeType> transforms(@NonNull Transformation<Bitmap>... transformations) {
        // Deprecated in favour of transform(Transformation...), which takes the same arguments.
        return (GlideRequest<TranscodeType>) super.transforms(transformations);
    }

    @CheckResult
    public GlideRequest<TranscodeType> optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
    }

    @CheckResult
    public <Y> GlideRequest<TranscodeType> optionalTransform(@NonNull Class<Y> clazz, @NonNull Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(clazz, transformation);
    }

    @CheckResult
    public <Y> GlideRequest<TranscodeType> transform(@NonNull Class<Y> clazz, @NonNull Transformation<Y> transformation) {
        // The typed form, for a transformation of resource class Y rather than Bitmap.
        return (GlideRequest<TranscodeType>) super.transform(clazz, transformation);
    }

    @CheckResult
    public GlideRequest<TranscodeType> dontTransform() {
        // Drops the transformations set so far and keeps into(ImageView) from adding one from the
        // view's scale type.
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    @CheckResult
    public GlideRequest<TranscodeType> dontAnimate() {
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    @CheckResult
    public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> baseRequestOptions) {
        // Merges the given options into this builder's own, and later settings override earlier
        // ones for the same option.
        return (GlideRequest<TranscodeType>) super.apply(baseRequestOptions);
    }

    @CheckResult
    public GlideRequest<TranscodeType> transition(@NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        // The transition decides how the resource is animated in, and its bound ties it to
        // TranscodeType.
        return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
    }

    @CheckResult
    public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> requestListener) {
        // listener replaces any listeners set earlier, while addListener below appends one to
        // them.
        return (GlideRequest<TranscodeType>) super.listener(requestListener);
    }

    @CheckResult
    public GlideRequest<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> requestListener) {
        return (GlideRequest<TranscodeType>) super.addListener(requestListener);
    }

    @CheckResult
    public GlideRequest<TranscodeType> error(@Nullable RequestBuilder<TranscodeType> requestBuilder) {
        // This builder runs only if the main load fails, and its result is shown in place of the
        // error image.
        return (GlideRequest<TranscodeType>) super.error(requestBuilder);
    }

    @CheckResult
    public GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> requestBuilder) {
        // A smaller request runs in parallel and is shown until the full load finishes.
        return (GlideRequest<TranscodeType>) super.thumbnail(requestBuilder);
    }

    @SafeVarargs
    @CheckResult
    public final GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType>... requestBuilders) {
        return (GlideRequest<TranscodeType>) super.thumbnail(requestBuilders);
    }

    @CheckResult
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        // Loads the same model at this fraction of the target size as a thumbnail, for example
        // 0.25 for a quarter of it.
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable Object model) {
        // Accepts any model with a registered loader; the typed overloads below select the model
        // type at compile time.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.load(drawable);
    }

    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable String value) {
        // A string may hold a URL, a file path or a URI string.
        return (GlideRequest<TranscodeType>) super.load(value);
    }

    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    @CheckResult
    public GlideRequest<TranscodeType> load(@RawRes @DrawableRes @Nullable Integer resourceId) {
        // Takes a raw or drawable resource id.
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    @Deprecated
    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable URL url) {
        // Deprecated; the String and Uri overloads accept the same address.
        return (GlideRequest<TranscodeType>) super.load(url);
    }

    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable byte[] model) {
        // Decodes from encoded image bytes already held in memory.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> clone() {
        // Object.clone keeps the runtime class, so the copy is still a GlideRequest and the cast
        // holds.
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
