package com.quaralia.app.player

import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

/**
 * Decoder selector that reorders video decoders by [order] via [NoPictureRescue.reorder],
 * keyed on whether a decoder is software-only. Non-video types keep the default order.
 */
internal class VideoDecoderOrder(private val order: Int) : MediaCodecSelector {
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean,
    ): List<MediaCodecInfo> {
        val infos = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        // Non-video types keep the MediaCodecUtil order unchanged.
        if (!MimeTypes.isVideo(mimeType)) return infos
        // The only key passed is whether a decoder is software-only.
        return NoPictureRescue.reorder(infos, order) { it.softwareOnly }
    }
}
