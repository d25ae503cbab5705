/*
 * Relays each beacon scan to a WebView by building a JSON array of the scanned beacons and calling
 * the page's onBeaconsFound function with it.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.util.Collection;

import org.json.JSONArray;

import tech.galvero.sdk.location.beacon.Beacon;
import tech.galvero.sdk.location.beacon.BeaconListener;

public class WebViewBeaconListener implements BeaconListener {
    private Context context;
    private WebView webView;
    private LogManager logManager;

    public WebViewBeaconListener(Context context, WebView webView){
        this.webView = webView;
        this.context = context;
        this.logManager = ZaptSDKContext.getInstance(context).getLogManager();
    }

    @Override
    public void onScan(Collection<Beacon> beacons) {
        //Generate JSON
        JSONArray array = new JSONArray();
        // An empty collection still triggers a call, as onBeaconsFound([]).
        for (Beacon beacon : beacons){
            array.put(beacon.toJSON());
        }

        logManager.d("tech.galvero.sdk.location.WebViewBeaconListener","Calling onScan for WebView");
        //Feed the webview
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later the script runs through evaluateJavascript with its result
            // ignored; older versions fall back to a javascript: URL.
            this.webView.evaluateJavascript("onBeaconsFound(" + array.toString() + ")", null);
        } else {
            this.webView.loadUrl("javascript:onBeaconsFound(" + array.toString() + ")");
        }
    }

    public WebView getWebView() {
        return this.webView;
    }

    /**
     * Later scans go to the new WebView, which must define onBeaconsFound.
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

}
