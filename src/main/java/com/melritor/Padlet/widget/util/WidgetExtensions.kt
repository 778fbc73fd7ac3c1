package com.melritor.Padlet.widget.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri

import androidx.compose.ui.graphics.Color
import androidx.core.graphics.drawable.toBitmapOrNull
import androidx.core.net.toUri
import androidx.glance.unit.ColorProvider

import coil.Coil
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Scale

import com.melritor.Padlet.widget.model.LuminanceName
import com.melritor.Padlet.widget.model.Wall

import java.net.URL

suspend fun Context.getImageBitmap(
    url: String, width: Int? = null, height: Int? = null, force: Boolean = false
): Bitmap? {
    val finalUrl = Uri.parse("https://v1.img-proxy.example/1/image")
        .buildUpon().apply {
            // The transform is a fixed 200 by 100 limit box scaled by screen density, so on a
            // density of 2.0 the value ends in dpr_2.0.
            appendQueryParameter(
                "t", "c_limit,w_200,h_100,dpr_${resources.displayMetrics.density}"
            )
            appendQueryParameter("url", url)
        }.toString()
    val request = ImageRequest.Builder(this)
        .data(finalUrl)
        .scale(Scale.FILL)
        .apply { //  Disable cache if forcing image load //
            if (force) {
                memoryCachePolicy(CachePolicy.DISABLED)
                diskCachePolicy(CachePolicy.DISABLED)
            }
        }
        .build()
    val imageLoader = Coil.imageLoader(this)
    // A failed load rethrows the loader's throwable instead of returning null.
    val drawable: Drawable = when (val result = imageLoader.execute(request)) {
        is ErrorResult -> throw result.throwable
        is SuccessResult -> result.drawable
    }
    // A null width or height falls back to the drawable's own size, so a 400x200 drawable with
    // width 100 and no height gives a 100x200 bitmap.
    return drawable.toBitmapOrNull(
        width = width ?: drawable.intrinsicWidth,
        height = height ?: drawable.intrinsicHeight
    )
}

fun Wall.luminanceForegroundColorProvider(): ColorProvider {
    // Light backgrounds get black text; every other luminance value gets white.
    return if (attributes.background.luminanceName == LuminanceName.LIGHT) ColorProvider(Color.Black) else {
        ColorProvider(
            Color.White
        )
    }
}

fun String.toUriWithWWWPrefix(): Uri? {
    try {
        val originalUrl = URL(this)
        if (originalUrl.host.startsWith("www.")) {
            return this.toUri()
        }
        return URL(
            originalUrl.protocol, "www." + originalUrl.host, originalUrl.port, originalUrl.file
        ).toString().toUri()
    } catch (e: Exception) {
        // Malformed input or an unknown protocol yields null instead of throwing.
        return null
    }
}
