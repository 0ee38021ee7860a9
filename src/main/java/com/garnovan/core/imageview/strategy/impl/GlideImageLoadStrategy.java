/*
 * Implements the image-loading contract on top of Glide. Each load method gets a request manager
 * from the ImageView's own context and, except in the two-argument forms, builds RequestOptions
 * that center-crop and apply the given disk cache strategy, plus a placeholder or a fixed size
 * where the overload takes one. The result is handed straight into the view. The GIF variants
 * insert asGif before load, so the source is decoded as an animated GIF. Cache clearing goes
 * through the Glide singleton for the given context.
 */
package com.garnovan.core.imageview.strategy.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.garnovan.core.imageview.strategy.IImageLoadStrategy;

/**
 * 用Glide实现
 */

public class GlideImageLoadStrategy implements IImageLoadStrategy {

    //加载普通图片到targetImageView
    @Override
    public void loadImage(ImageView imageView, Object url) {
        // No RequestOptions are applied here, so Glide's default scaling and caching hold, unlike
        // the overloads below that always center-crop.
        Glide.with(imageView.getContext())
                .load(url)
                .into(imageView);
    }

    //加载GIF图片到targetImageView
    @Override
    public void loadGifImage(ImageView imageView, Object url) {
        Glide.with(imageView.getContext())
                .asGif()
                .load(url)
                .into(imageView);
    }

    //应用配置选项并设置缓存策略
    @Override
    public void loadImage(ImageView imageView, Object url, DiskCacheStrategy strategy) {
        // Passing a strategy also switches scaling to centerCrop; every option-taking overload
        // does this.
        final RequestOptions options = new RequestOptions()
                .centerCrop()
                .diskCacheStrategy(strategy);
        Glide.with(imageView.getContext())
                .load(url)
                .apply(options)
                .into(imageView);
    }

    //GIF图片。应用配置选项并设置缓存策略
    @Override
    public void loadGifImage(ImageView imageView, Object url, DiskCacheStrategy strategy) {
        final RequestOptions options = new RequestOptions()
                .centerCrop()
                .diskCacheStrategy(strategy);
        Glide.with(imageView.getContext())
                .asGif()
                .load(url)
                .apply(options)
                .into(imageView);
    }

    //加载普通图片,并设置默认图和缓存策略
    @Override
    public void loadImage(ImageView imageView, Object url, Drawable drawable, DiskCacheStrategy strategy) {
        // The drawable is only a loading placeholder; no error drawable is set in any overload.
        final RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(drawable)
                .diskCacheStrategy(strategy);
        Glide.with(imageView.getContext())
                .load(url)
                .apply(options)
                .into(imageView);
    }

    //加载GIF图片,并设置默认图和缓存策略
    @Override
    public void loadGifImage(ImageView imageView, Object url, Drawable drawable, DiskCacheStrategy strategy) {
        final RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(drawable)
                .diskCacheStrategy(strategy);
        Glide.with(imageView.getContext())
                .asGif()
                .load(url)
                .apply(options)
                .into(imageView);
    }

    //加载普通图片,并设置大小,默认图和缓存策略
    @Override
    public void loadImage(ImageView imageView, Object url, int width, int height, Drawable drawable, DiskCacheStrategy strategy) {
        // override makes Glide decode to exactly width by height pixels instead of the view's
        // measured size, and centerCrop then fills that box.
        final RequestOptions options = new RequestOptions()
                .centerCrop()
                .override(width, height)
                .placeholder(drawable)
                .diskCacheStrategy(strategy);
        Glide.with(imageView.getContext())
                .load(url)
                .apply(options)
                .into(imageView);
    }

    //清空内存缓存和磁盘缓存 建议大家在子线程调用清除缓存
    @Override
    public void clearCache(Context context) {
        // clearMemory must run on the main thread, so it is posted there; clearDiskCache runs on
        // the calling background thread.
        new Handler(Looper.getMainLooper()).post(() -> Glide.get(context).clearMemory());
        // Glide refuses clearDiskCache on the main thread, so calling clearCache from the UI
        // thread fails here after the memory clear has already been posted.
        Glide.get(context).clearDiskCache();
    }

    //清空内存缓存 建议大家在主线程调用
    @Override
    public void clearMemoryCache(Context context) {
        // Glide requires clearMemory to run on the main thread.
        Glide.get(context).clearMemory();
    }

    //清空磁盘缓存 建议大家在子线程调用清除缓存
    @Override
    public void clearDiskCache(Context context) {
        // Blocking disk work that Glide only allows off the main thread.
        Glide.get(context).clearDiskCache();
    }
}
