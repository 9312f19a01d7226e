/*
 * Configures a WebView for the app's web pages. applySettings can clear the cache first, then
 * prefixes the user agent with "android_" and the SDK version name and lets buildUserAgent append
 * tokens for the app version, time zone, language, theme and region. It then enables JavaScript
 * and storage, sets zoom, cache mode and encoding, and applies dark mode. applyDefaultSettings is
 * the no-cache variant.
 */
package com.solviria.app.page.browser;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.blankj.utilcode.util.DeviceUtils;
import com.solviria.app.core.utils.NightModeHelper;

import java.util.TimeZone;

import app.config2.BasePackageConfigProvider;

import lo.LanguageUtils;

import app.log.ReaderLogger;

public class WebViewSettings {

    /**
     * Example: for a stock agent S, zone America/New_York and dark mode, the result is
     * "android_<sdk> S ralravex version/3.3.2 platform/android timezone/America/New_York
     * lang/<lang> theme/dark region/<region>".
     */
    private String buildUserAgent(Activity activity, String userAgent) {
        return new StringBuilder(userAgent).append(" ralravex")
                .append(" version/3.3.2")
                .append(" platform/android")
                .append(" timezone/" + TimeZone.getDefault().getID())// time zone
                .append(" lang/" + LanguageUtils.INSTANCE.getLanguage(activity))// language
                .append(" theme/" +  getThemeName(activity))
                .append(" region/" + BasePackageConfigProvider.INSTANCE.getConfig().getClientRegion())
                .toString();
    }

    private String getThemeName(Activity activity) {
        return NightModeHelper.INSTANCE.isDarkModeEnabled(activity) ? "dark" : "light";
    }

    private void applyExtraSettings(Activity context, WebView mWebView) {

    }

    public void applyDefaultSettings(Activity context, WebView mWebView) {
        applySettings(context, mWebView, false);
    }

    public void applySettings(Activity context, WebView mWebView, boolean useCache) {
        // A null WebView is logged and the method returns without configuring anything.
        if (mWebView == null) {
            ReaderLogger.debug("WebViewSettings", "setting webView is null");
            return;
        }
        // Without cache, stored content is wiped, disk files included, and LOAD_NO_CACHE below
        // fetches every resource from the network.
        if (!useCache){
            mWebView.clearCache(true);
        }
        // This static call turns off remote debugging for every WebView in the process, not only
        // this one.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = mWebView.getSettings();
        String userAgent = "android_" + DeviceUtils.getSDKVersionName() + " " + settings.getUserAgentString();
        ReaderLogger.debug("WebViewSettings", "setting:userAgent="+userAgent+" mWebView.getSettings().getUserAgentString():"+settings.getUserAgentString());
        settings.setUserAgentString(buildUserAgent(context, userAgent));
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadsImagesAutomatically(true); // load images automatically

        if (useCache) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT); // cache
        } else {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // get new data
        }
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);// cross domain Https Http mixed
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDefaultTextEncodingName("UTF-8");
        // 保持黑夜╱白天
        NightModeHelper.INSTANCE.applyWebViewDarkMode(context, settings);
        // Lets the page's viewport meta tag set the layout width.
        settings.setUseWideViewPort(true);
        applyExtraSettings(context, mWebView);
    }
}
