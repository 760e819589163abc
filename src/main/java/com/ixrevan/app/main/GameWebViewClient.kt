/*
 * Connects a game WebView to Compose state and to the native side. onPageStarted and
 * onPageFinished flip the shared loading state. onPageFinished also injects a script that reports
 * errors, repairs collapsed layout heights and forwards game events to AndroidBridge.onMessage.
 * Link clicks to engineHost stay in the WebView, and any other URL is handed to an external
 * viewer. Failures of the main document become a readable message in the error state; this class
 * never clears that state.
 */
package com.ixrevan.app.main

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * loading and error are Compose states owned by the screen, so writes here recompose it. When
 * engineHost is null, only URLs whose host is also null stay in-app.
 */
internal class GameWebViewClient(
    private val loading: MutableState<Boolean>,
    private val engineHost: String?,
    private val context: Context,
    private val error: MutableState<String?>,
) : WebViewClient() {

    /**
     * Runs for every navigation the WebView performs itself, including in-app ones allowed by
     * shouldOverrideUrlLoading, so the spinner returns on each.
     */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        loading.value = true
    }

    /**
     * The script runs after every finished load, and the window.__pwBridge flag stops a second
     * install in the same page. fixRoot pins html and body to innerHeight if either is more than
     * 2px shorter. fixSize first undoes its own earlier forcing and leaves viewP1 alone once it is
     * at least 60px tall. Otherwise it gives viewP1 innerHeight minus the heights of its visible
     * in-flow siblings, but never less than 180. For example, 800 minus 300 gives 500, and 800
     * minus 700 gives 180.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        // Cleared here even when the main frame failed; failures are shown through the error state
        // instead.
        loading.value = false
        GameWebViewCache.loaded = true
        // inject diagnostics, layout fixes and the native bridge hooks into the game page
        view.evaluateJavascript(
            """
            (function () {
              if (window.__pwBridge) return;
              window.__pwBridge = true;
              window.addEventListener('error', function (e) { console.error('[js error] ' + e.message + ' @' + e.lineno); });
              window.addEventListener('unhandledrejection', function (e) { console.error('[promise] ' + (e.reason && e.reason.message || e.reason)); });
              function probe(tag) {
                try {
                  var c = document.createElement('canvas');
                  var gl = c.getContext('webgl2') || c.getContext('webgl');
                  var ext = gl && gl.getExtension('WEBGL_debug_renderer_info');
                  var v = document.querySelector('#viewP1');
                  var cv = v && v.querySelector('canvas');
                  console.log('[probe ' + tag + '] webgl=' + (gl ? 'yes' : 'NO') + (ext ? ' (' + gl.getParameter(ext.UNMASKED_RENDERER_WEBGL) + ')' : '') +
                    ' window=' + innerWidth + 'x' + innerHeight +
                    ' view=' + (v ? v.offsetWidth + 'x' + v.offsetHeight : 'missing') +
                    ' canvas=' + (cv ? cv.width + 'x' + cv.height + ' shown ' + cv.clientWidth + 'x' + cv.clientHeight : 'missing'));
                } catch (x) { console.log('[probe ' + tag + '] error ' + x); }
              }
              // In some phone layouts the game's table area ends up with zero height, so nothing is drawn.
              // If that happens, give it the space left over after the other panels.
              var forced = false;
              // The page's outer container can measure 0 tall in this browser, which pushes the table off-screen.
              function fixRoot() {
                var h = window.innerHeight;
                if (!h) return;
                var de = document.documentElement, b = document.body;
                if (!b) return;
                if (de.offsetHeight < h - 2 || b.offsetHeight < h - 2) {
                  de.style.setProperty('height', h + 'px', 'important');
                  b.style.setProperty('height', h + 'px', 'important');
                  console.log('[fix] page root was collapsed; set to ' + h + 'px');
                }
              }
              function fixSize() {
                fixRoot();
                var v = document.getElementById('viewP1');
                if (!v) return;
                if (forced) { v.style.height = ''; v.style.flex = ''; }
                if (v.offsetHeight >= 60) { forced = false; return; }
                var used = 0;
                Array.prototype.forEach.call(v.parentElement.children, function (el) {
                  if (el === v) return;
                  var cs = getComputedStyle(el);
                  if (cs.display === 'none' || cs.display === 'contents' || cs.position === 'absolute' || cs.position === 'fixed') return;
                  used += el.offsetHeight;
                });
                var h = Math.max(180, window.innerHeight - used);
                v.style.flex = 'none';
                v.style.height = h + 'px';
                forced = true;
                console.log('[fix] table area was collapsed; set to ' + h + 'px (other panels ' + used + 'px)');
              }
              var resizeTimer = null;
              window.addEventListener('resize', function () {
                clearTimeout(resizeTimer);
                resizeTimer = setTimeout(fixSize, 300);
              });
              [100, 400, 800, 1500, 2500, 4000, 6000, 10000, 15000].forEach(function (ms) { setTimeout(fixSize, ms); });
              document.addEventListener('click', function (e) {
                var b = e.target && e.target.closest ? e.target.closest('#concede') : null;
                if (!b) return;
                e.preventDefault(); e.stopPropagation(); e.stopImmediatePropagation();
                try { AndroidBridge.onMessage(JSON.stringify({ type: 'forfeit-request' })); } catch (x) {}
              }, true);
              setTimeout(function () { probe('2s'); }, 2500);
              setTimeout(function () { probe('8s'); }, 8000);
              function dump(tag) {
                try {
                  var r = function (el) {
                    if (!el) return 'none';
                    var b = el.getBoundingClientRect();
                    var cs = getComputedStyle(el);
                    return Math.round(b.left) + ',' + Math.round(b.top) + ' ' + Math.round(b.width) + 'x' + Math.round(b.height) + ' ' + cs.display + '/' + cs.visibility + '/' + cs.opacity;
                  };
                  console.log('[probe ' + tag + ' ua] ' + navigator.userAgent);
                  console.log('[probe ' + tag + ' a] win=' + innerWidth + 'x' + innerHeight + ' html=' + r(document.documentElement) + ' body=' + r(document.body));
                  console.log('[probe ' + tag + ' b] viewP1=' + r(document.getElementById('viewP1')) + ' canvas=' + r(document.querySelector('canvas')));
                  var bt = Array.prototype.slice.call(document.querySelectorAll('button'), 0, 5).map(function (b) { return (b.id || 'btn') + ' ' + r(b); }).join(' | ');
                  console.log('[probe ' + tag + ' btn] ' + bt);
                  var c = window.container;
                  if (!c) { console.log('[probe ' + tag + ' eng] no container'); return; }
                  var v = c.view;
                  var rd = v && v.renderer ? v.renderer : null;
                  var gl = rd && rd.getContext ? rd.getContext() : null;
                  console.log('[probe ' + tag + ' eng] scene=' + (v && v.scene ? v.scene.children.length : 'n/a') + ' lost=' + (gl ? gl.isContextLost() : 'n/a') + ' calls=' + (rd && rd.info ? rd.info.render.calls : 'n/a') + ' tris=' + (rd && rd.info ? rd.info.render.triangles : 'n/a'));
                } catch (x) { console.log('[probe ' + tag + ' error] ' + x); }
              }
              setTimeout(function () { dump('6s'); }, 6000);
              setTimeout(function () { dump('14s'); }, 14000);
              window.addEventListener('message', function (e) {
                try {
                  var d = e.data;
                  if (d && (d.type === 'sniper-score-update' || d.type === 'sniper-match-complete')) {
                    AndroidBridge.onMessage(JSON.stringify(d));
                  }
                } catch (x) {}
              });
            })();
            """.trimIndent(),
            null,
        )
    }

    // keep the game in-app; open anything else externally
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // The host may be null for URLs that have none, and the == comparison handles that.
        val host = request.url.host
        // Returning false lets the WebView load the URL itself.
        if (host == engineHost) return false
        try {
            // Any failure, such as no app able to open the URL, is swallowed, so the tap then does
            // nothing.
            context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (_: Exception) { }
        // True tells the WebView not to navigate, whether or not the external launch worked.
        return true
    }

    /**
     * fixSize also runs at fixed delays from 100 ms to 15 s, and again 300 ms after the last
     * resize. Clicks on #concede are caught in the capture phase, blocked, and sent as
     * forfeit-request. Only posted messages of the two sniper types are passed on, unchanged.
     * Probe and dump lines begin with "[probe", and errors go through console.error, so
     * GameWebConsoleClient keeps both. The "[fix]" lines use console.log, so GameWebConsoleClient
     * drops them.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, err: WebResourceError) {
        // Subresource failures such as an image or script are ignored, so one broken asset does
        // not replace the game with an error.
        if (request.isForMainFrame) {
            error.value = "Couldn't load the game (${err.description})."
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        // A status such as 503 on the main document becomes "The game server answered with 503."
        if (request.isForMainFrame) {
            error.value = "The game server answered with ${errorResponse.statusCode}."
        }
    }
}
