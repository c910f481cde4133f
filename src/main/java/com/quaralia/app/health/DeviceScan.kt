package com.quaralia.app.health

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Log
import android.view.Display
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device inventory: OS, memory, storage, CPU, display (+ HDR modes),
 * the video-codec capability matrix from MediaCodecList, the active network
 * and, when connected over Wi-Fi, its signal/link scalars.
 *
 * The only identifying string reported is [Build.MODEL] truncated to 80
 * chars. Every probe is independently fault-isolated: any missing or
 * throwing capability is simply omitted.
 */
object DeviceScan {

    private const val TAG = "APS-DeviceScan"

    /** Short keys and the video MIME types they stand for. */
    val VIDEO_TYPES = listOf(
        "avc" to MediaFormat.MIMETYPE_VIDEO_AVC,
        "hevc" to MediaFormat.MIMETYPE_VIDEO_HEVC,
        "vp9" to MediaFormat.MIMETYPE_VIDEO_VP9,
        "av1" to MediaFormat.MIMETYPE_VIDEO_AV1,
        "dolbyVision" to MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION,
    )

    // --- Wi-Fi scalar normalizers -------------------------------------------
    // Pure, so they're unit-testable off-device. Out-of-range / sentinel
    // values drop to null (the field is omitted).

    /** Wi-Fi RSSI in dBm; only -126..-1 counts, anything else is unknown. */
    fun rssiOf(dbm: Int?): Int? {
        // For example, -60 is kept, while 0 and -127 become null.
        if (dbm == null || dbm <= -127 || dbm >= 0) return null
        return dbm
    }

    /** Link/TX speed in Mbps; ≤0 or beyond any real Wi-Fi link is unknown. */
    fun linkOf(mbps: Int?): Int? {
        // For example, 866 is kept, while 0 and 100_001 become null. 100_000 itself is still
        // accepted.
        if (mbps == null || mbps <= 0 || mbps > 100_000) return null
        return mbps
    }

    /**
     * The connected Wi-Fi network's scalars, or null when the active network
     * isn't Wi-Fi or nothing could be read. Never SSID/BSSID/MAC.
     */
    private fun wifi(context: Context): JSONObject? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val net = cm.activeNetwork ?: return null
        val caps = cm.getNetworkCapabilities(net) ?: return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null

        // API 29+ may hand back the WifiInfo as the network's TransportInfo;
        // otherwise fall back to the app-wide getConnectionInfo().
        val info: WifiInfo = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // If the transport info isn't a WifiInfo, the cast gives null and the
            // getConnectionInfo() fallback runs.
            caps.transportInfo as? WifiInfo
        } else {
            null
        }) ?: run {
            @Suppress("DEPRECATION")
            val wm = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            @Suppress("DEPRECATION")
            wm?.connectionInfo
        } ?: return null

        // An object with no readable scalar becomes null below, so the "wifi" key is omitted
        // rather than written as {}.
        return JSONObject().apply {
            rssiOf(info.rssi)?.let { put("rssi", it) }
            // frequency in MHz; > 0 means one is known.
            if (info.frequency > 0) put("freqMhz", info.frequency)
            linkOf(info.linkSpeed)?.let { put("linkMbps", it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                linkOf(info.rxLinkSpeedMbps)?.let { put("rxLinkMbps", it) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 802.11 generation integer (ax→6, ac→5, n→4, …); only emitted
                // when the OS reports one.
                val std = info.wifiStandard
                if (std > 0) put("standard", std)
            }
        }.takeIf { it.length() > 0 }
    }

    /**
     * Never null, but can be an empty object if every probe is omitted or fails.
     */
    fun read(context: Context): JSONObject {
        val out = JSONObject()
        part(out, "os") { os() }
        part(out, "memory") { memory(context) }
        part(out, "storage") { storage() }
        part(out, "cpu") { cpu() }
        part(out, "display") { display(context) }
        part(out, "codecs") { codecs() }
        part(out, "network") { network(context) }
        part(out, "wifi") { wifi(context) }
        return out
    }

    /** Run one probe and merge its object in only if non-null; a failure
     *  drops just that field, never the whole inventory. */
    private inline fun part(out: JSONObject, key: String, probe: () -> JSONObject?) {
        try {
            // A probe returning null simply omits its key. Catching Throwable means errors as well
            // as exceptions lose only this key.
            probe()?.let { out.put(key, it) }
        } catch (t: Throwable) {
            Log.w(TAG, "$key unknown (${t.javaClass.simpleName})")
        }
    }

    private fun os(): JSONObject {
        val obj = JSONObject().put("sdk", Build.VERSION.SDK_INT)
        // Build.MODEL, trimmed and capped at 80 chars; omitted when blank.
        Build.MODEL?.trim()?.takeIf { it.isNotEmpty() }?.let {
            // Trimming happens before the cap, so surrounding whitespace doesn't use up the 80
            // chars.
            obj.put("model", it.take(80))
        }
        return obj
    }

    private fun memory(context: Context): JSONObject? {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        return JSONObject()
            .put("totalBytes", mi.totalMem)
            .put("availBytes", mi.availMem)
            .put("low", mi.lowMemory)
            .put("lowRamDevice", am.isLowRamDevice)
    }

    private fun storage(): JSONObject {
        // Reports the data partition. "freeBytes" is the space available to apps, which can be
        // less than the raw free blocks.
        val stat = StatFs(Environment.getDataDirectory().path)
        return JSONObject()
            .put("totalBytes", stat.totalBytes)
            .put("freeBytes", stat.availableBytes)
    }

    private fun cpu(): JSONObject {
        val abis = JSONArray()
        Build.SUPPORTED_ABIS.forEach { abis.put(it) }
        return JSONObject()
            .put("cores", Runtime.getRuntime().availableProcessors())
            .put("abis", abis)
            .put("is64bit", Build.SUPPORTED_64_BIT_ABIS.isNotEmpty())
    }

    private fun display(context: Context): JSONObject? {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return null
        val d = dm.getDisplay(Display.DEFAULT_DISPLAY) ?: return null
        val obj = JSONObject()

        val cur = d.mode
        obj.put("widthPx", cur.physicalWidth)
            .put("heightPx", cur.physicalHeight)
            .put("refreshHz", Math.round(cur.refreshRate * 100) / 100.0)

        // The physically largest supported mode (by pixel count).
        var maxW = cur.physicalWidth
        var maxH = cur.physicalHeight
        for (m in d.supportedModes) {
            // Widths and heights are widened to Long before multiplying so a large mode's pixel
            // count cannot overflow Int. The comparison is strict, so ties keep the earlier mode.
            // Starting from the current mode means the result is never smaller than it.
            if (m.physicalWidth.toLong() * m.physicalHeight > maxW.toLong() * maxH) {
                maxW = m.physicalWidth
                maxH = m.physicalHeight
            }
        }
        obj.put("maxWidthPx", maxW).put("maxHeightPx", maxH)

        val hdr = JSONArray()
        // The HDR query has its own catch so that a failure here leaves the size and refresh
        // fields in place rather than losing the display object in part().
        try {
            d.hdrCapabilities?.supportedHdrTypes?.forEach { t ->
                hdrName(t)?.let { hdr.put(it) }
            }
        } catch (_: Throwable) { }
        // The hdr array is always present. It is empty when HDR is unsupported, unreadable, or
        // only offers types hdrName doesn't map.
        obj.put("hdr", hdr)
        return obj
    }

    fun hdrName(type: Int): String? = when (type) {
        Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "dolbyVision"
        Display.HdrCapabilities.HDR_TYPE_HDR10 -> "hdr10"
        Display.HdrCapabilities.HDR_TYPE_HLG -> "hlg"
        Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "hdr10plus"
        else -> null
    }

    // --- codecs -------------------------------------------------------------

    /**
     * Per video type: is there a DECODER for it, is any of them HARDWARE
     * accelerated, and does any hardware decoder handle 4K (uhd) or a 10-bit
     * profile (tenBit)? Hardware detection uses the API 29+ flag, else a
     * name heuristic.
     */
    private fun codecs(): JSONObject {
        val obj = JSONObject()
        val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        // Every key in VIDEO_TYPES is always emitted. A type with no decoder reports all four
        // flags false.
        for ((key, type) in VIDEO_TYPES) {
            var decoder = false
            var hardware = false
            var uhd = false
            var tenBit = false
            for (info in infos) {
                // Only decoders are considered; encoders never affect any flag.
                if (info.isEncoder) continue
                // A codec whose supported types can't be read is skipped outright, so it never
                // counts as a decoder.
                val supported = try { info.supportedTypes } catch (_: Throwable) { continue }
                if (supported.none { it.equals(type, ignoreCase = true) }) continue
                decoder = true
                val hw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    info.isHardwareAccelerated
                } else {
                    !looksSoftware(info.name)
                }
                // A software decoder still sets decoder, but uhd and tenBit only ever come from
                // hardware decoders.
                if (!hw) continue
                hardware = true
                // This inner catch keeps the decoder and hardware flags already found when the
                // capabilities can't be read. Without it, part() would drop the whole codecs
                // object.
                try {
                    val caps = info.getCapabilitiesForType(type)
                    val vc = caps.videoCapabilities
                    // Either UHD width counts as 4K: 3840x2160 or 4096x2160.
                    if (vc != null && (vc.isSizeSupported(3840, 2160) || vc.isSizeSupported(4096, 2160))) {
                        uhd = true
                    }
                    if (caps.profileLevels.any { tenBitProfile(type, it.profile) }) tenBit = true
                } catch (_: Throwable) { /* caps unreadable: leave uhd/tenBit as they are */ }
            }
            obj.put(
                key,
                JSONObject()
                    .put("decoder", decoder)
                    .put("hardware", hardware)
                    .put("uhd", uhd)
                    .put("tenBit", tenBit),
            )
        }
        return obj
    }

    /** True when a codec name looks like a software codec — used below
     *  API 29, which lacks MediaCodecInfo.isHardwareAccelerated. Matches the
     *  OMX.google.* / C2.Android.* / OMX.ffmpeg.* prefixes, a ".sw." /
     *  "-sw." infix, a ".sw" suffix, or a "software" marker. */
    fun looksSoftware(name: String): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device language, so the prefix matches
        // behave the same everywhere.
        val n = name.lowercase(Locale.ROOT)
        return n.startsWith("omx.google.") ||
            n.startsWith("c2.android.") ||
            n.startsWith("omx.ffmpeg.") ||
            ".sw." in n || n.endsWith(".sw") || "-sw." in n ||
            "software" in n
    }

    // The 10-bit HEVC, VP9 and AV1 profiles; Dolby Vision decoders count as 10-bit.
    private const val HEVC_MAIN10 = CodecProfileLevel.HEVCProfileMain10
    private const val HEVC_MAIN10_HDR10 = CodecProfileLevel.HEVCProfileMain10HDR10
    private const val HEVC_MAIN10_HDR10_PLUS = CodecProfileLevel.HEVCProfileMain10HDR10Plus
    private const val VP9_PROFILE2 = CodecProfileLevel.VP9Profile2
    private const val VP9_PROFILE2_HDR = CodecProfileLevel.VP9Profile2HDR
    private const val AV1_MAIN10 = CodecProfileLevel.AV1ProfileMain10
    private const val AV1_MAIN10_HDR10 = CodecProfileLevel.AV1ProfileMain10HDR10

    fun tenBitProfile(type: String, profile: Int): Boolean = when (type) {
        MediaFormat.MIMETYPE_VIDEO_HEVC ->
            profile == HEVC_MAIN10 || profile == HEVC_MAIN10_HDR10 || profile == HEVC_MAIN10_HDR10_PLUS
        MediaFormat.MIMETYPE_VIDEO_VP9 -> profile == VP9_PROFILE2 || profile == VP9_PROFILE2_HDR
        MediaFormat.MIMETYPE_VIDEO_AV1 -> profile == AV1_MAIN10 || profile == AV1_MAIN10_HDR10
        MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION -> true
        else -> false
    }

    private fun network(context: Context): JSONObject? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // With no active network this still returns an object typed "none", so the key is present.
        // It is only omitted when ConnectivityManager itself is unavailable.
        val net = cm.activeNetwork ?: return JSONObject().put("type", "none")
        val caps = cm.getNetworkCapabilities(net) ?: return JSONObject().put("type", "unknown")
        // Checks run in this order, so a network carrying both VPN and Wi-Fi transports reports
        // "wifi" with vpn=true. Only a network with none of the first three transports reports
        // "vpn".
        val type = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        val obj = JSONObject()
            .put("type", type)
            .put("vpn", caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            .put("validated", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        // A bandwidth of zero or less is treated as unknown and omitted.
        caps.linkDownstreamBandwidthKbps.takeIf { it > 0 }?.let { obj.put("downKbps", it) }
        return obj
    }
}
