package com.garnovan.core.imageview.strategy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * 图片加载策略
 */

public interface IImageLoadStrategy {
    //加载普通图片
    void loadImage(ImageView imageView, Object object);

    //加载GIF图片
    void loadGifImage(ImageView imageView, Object object);

    //加载普通图片,并设置缓存策略
    void loadImage(ImageView imageView, Object object, DiskCacheStrategy strategy);

    //加载GIF图片,并设置缓存策略
    void loadGifImage(ImageView imageView, Object object, DiskCacheStrategy strategy);

    //加载普通图片,并设置默认图和缓存策略
    void loadImage(ImageView imageView, Object object, Drawable drawable, DiskCacheStrategy strategy);

    //加载GIF图片,并设置默认图和缓存策略
    void loadGifImage(ImageView imageView, Object object, Drawable drawable, DiskCacheStrategy strategy);

    //加载普通图片,并设置大小,默认图和缓存策略
    void loadImage(ImageView imageView, Object object, int width, int height, Drawable drawable, DiskCacheStrategy strategy);

    //清空内存缓存和磁盘缓存 建议大家在子线程调用清除缓存
    void clearCache(Context context);

    //清空内存缓存 建议大家在主线程调用
    void clearMemoryCache(Context context);

    //清空磁盘缓存 建议大家在子线程调用清除缓存
    void clearDiskCache(Context context);
}
