package com.quaralia.app

import android.content.Context
import android.util.AttributeSet
import com.getcapacitor.CapacitorWebView

/**
 * Our WebView. On a box it adds the marker [DeviceKind.UA_MARK] to the
 * WebView user agent as soon as the view is built, so the page can tell
 * it is running on a box.
 */
class ApsWebView(context: Context, attrs: AttributeSet) : CapacitorWebView(context, attrs) {

    init {
        try {
            // The user agent is changed in init, before any page is loaded into this view.
            if (DeviceKind.isTvBox(context)) {
                val ua = settings.userAgentString
                // The check keeps the mark from being added twice.
                if (!ua.contains(DeviceKind.UA_MARK)) {
                    settings.userAgentString = ua + " " + DeviceKind.UA_MARK
                }
            }
        } catch (_: Throwable) {
            // The standard WebView is still fine; only the mark is lost.
        }
    }
}
