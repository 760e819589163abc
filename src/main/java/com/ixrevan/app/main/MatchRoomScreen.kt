/*
 * Shows one match screen, built from a per-match view model whose state decides the header, the
 * central game area and the controls below it. While the model has an embed URL, the game area
 * hosts a WebView that GameWebViewCache can hand back for the same URL. The view's AndroidBridge
 * and its log callbacks route through the cache's current callbacks into model.onGameMessage and
 * model.addLog. A positive change in model.forfeitRequest opens a confirmation dialog, and only
 * its confirm button calls model.forfeit. Completed matches show the summary, a rating form for
 * players and a rematch button for player A.
 */
package com.ixrevan.app.main

import android.content.MutableContextWrapper
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixrevan.app.ui.LinkText
import com.ixrevan.app.ui.PrimaryButton
import com.ixrevan.app.ui.RulesDialog
import com.ixrevan.app.ui.accent
import com.ixrevan.app.ui.accentSoft
import com.ixrevan.app.ui.border
import com.ixrevan.app.ui.surface
import com.ixrevan.app.ui.textPrimary
import com.ixrevan.app.ui.textSecondary
import java.text.NumberFormat

// Script for the game page: logs errors and layout probes, repairs a collapsed
// table area, and forwards concede clicks and score messages to AndroidBridge.
private const val FORWARDER_JS = """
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
      if (e.origin !== window.location.origin) return;
      var d = e.data;
      if (d && (d.type === 'sniper-score-update' || d.type === 'sniper-match-complete')) {
        AndroidBridge.onMessage(JSON.stringify(d));
      }
    } catch (x) {}
  });
})();
"""

/**
 * Fill and tint for the selected stars in RatingForm; unselected stars use the theme's border
 * colour.
 */
private val Gold = Color(0xFFFBBF24)

/**
 * Match room: the game in a WebView, with the match header above it and the
 * result, rating and rematch controls below it.
 */
@Composable
fun MatchRoomScreen(
    matchId: String,
    onClose: () -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    // The key gives each match id its own view model in the current ViewModelStoreOwner, for
    // example "match-42". Opening another match therefore gets fresh state instead of the previous
    // match's.
    val model: MatchRoomViewModel = viewModel(key = "match-$matchId")
    // Runs once per matchId and runs again only if the id changes, not on every recomposition.
    LaunchedEffect(matchId) { model.start(matchId) }
    // Keyed on matchId like the start effect, so the disposable made for the model is torn down
    // when the id changes or the screen leaves composition.
    DisposableEffect(matchId) { MatchRoomDisposable(model) }

    BackHandler(enabled = false, onBack = onClose)

    // Read once per composition, so the header, banner and controls below all see the same match
    // snapshot.
    val match = model.match
    // These flags use remember rather than rememberSaveable, so an open dialog closes if the
    // activity is recreated.
    var confirmForfeit by remember { mutableStateOf(false) }
    var showDebug by remember { mutableStateOf(false) }
    var showRules by remember { mutableStateOf(false) }
    // Drawn whenever the flag is set; its dismiss callback clears the flag to remove it.
    if (showRules) RulesDialog { showRules = false }
    // Captured here because the copy button's onClick runs outside composition, where the
    // composition local can't be read.
    val clipboard = LocalClipboardManager.current

    // The page's concede button is intercepted and reported as a forfeit
    // request; ask the player to confirm before actually forfeiting.
    LaunchedEffect(model.forfeitRequest) {
        // The effect restarts whenever forfeitRequest changes. The > 0 check skips the starting
        // value, and the other checks stop the dialog for spectators or once the game is over.
        // Because the counter is never reset here, each later change restarts the effect and can
        // open the dialog again.
        if (model.forfeitRequest > 0 && model.isPlayer &&
            model.match?.status == "in_progress" && !model.localGameOver
        ) {
            // Opening the dialog is the only step taken here; forfeiting waits for the confirm
            // button below.
            confirmForfeit = true
        }
    }

    // The black background matches the WebView's own black fill, so no light band shows while the
    // page loads.
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        // Header: back button, player names and, while live, rules link and stake.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Always present, even before the match loads, so the player can leave a loading or
            // failed screen.
            IconButton(onClick = onClose) { BackIcon() }
            // Before the match arrives, the else branch leaves a spacer so the back button stays
            // at the start of the row.
            if (match != null) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // A player sees only the opponent's name; a spectator sees both players as A
                    // vs B.
                    if (model.isPlayer) {
                        Text("vs ", color = textSecondary, fontSize = 16.sp)
                        // nameOf receives the opponent's id, and the same id is passed to
                        // onOpenProfile when the name is tapped.
                        NameLink(model.nameOf(model.opponentId)) {
                            onOpenProfile(model.opponentId)
                        }
                    } else {
                        NameLink(model.nameOf(match.playerA)) { onOpenProfile(match.playerA) }
                        Text("  vs  ", color = textSecondary, fontSize = 16.sp)
                        NameLink(model.nameOf(match.playerB)) { onOpenProfile(match.playerB) }
                    }
                }

                // Both conditions are needed because localGameOver can become true before the
                // server status leaves "in_progress". The rules, log and stake chips disappear as
                // soon as the page reports the game is over.
                if (match.status == "in_progress" && !model.localGameOver) {
                    LinkText("Rules", { showRules = true }, Modifier.padding(end = 8.dp))
                    LinkText("Log", { showDebug = true }, Modifier.padding(end = 8.dp))
                    // Shows the pot for both players, grouped for the default locale, so a stake
                    // of 750 appears as "1,500" in an English locale.
                    val totalCoins = NumberFormat.getInstance().format(match.stakeCoins * 2)
                    Text(
                        "Stake: $totalCoins coins",
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .clip(RoundedCornerShape(50))
                            .background(accentSoft)
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        color = accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                } else if (match.status == "completed") {
                    // Cancelled and other non-live statuses get no label here; MatchSummary shows
                    // them in the game area.
                    Text(
                        "Completed",
                        modifier = Modifier.padding(end = 12.dp),
                        color = textSecondary,
                        fontSize = 13.sp,
                    )
                }
            } else {
                // Takes the weight the names row would have had, so the row keeps its layout while
                // the match is null.
                Spacer(Modifier.weight(1f))
            }
        }

        // Shown only to the winner of a forfeited match. A completed match without forfeitedBy, or
        // a viewer who is not the winner, gets no banner.
        if (match != null && match.status == "completed" && match.forfeitedBy != null && match.winnerId == model.myId) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(accentSoft)
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The second line names the player from forfeitedBy, which is known to be non-null
                // from the condition above.
                Text("You Won", color = accent, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    "${model.nameOf(match.forfeitedBy)} forfeited the match",
                    color = textSecondary,
                    fontSize = 13.sp,
                )
            }
        }

        // The game table, or in its place a load failure, the summary or a spinner.
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The WebView wins whenever there is an embed URL, even if loadFailed is also set; the
            // failure panel shows only without a URL.
            val embedUrl = model.embedUrl
            if (embedUrl != null) {
                GameWebView(
                    url = embedUrl,
                    onMessage = { model.onGameMessage(it) },
                    onLog = { model.addLog(it) },
                    modifier = Modifier.fillMaxSize(),
                )
            } else if (model.loadFailed) {
                // Fills the weighted area so the message sits centred between the header and any
                // controls below.
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Couldn't open this match", color = textPrimary,
                        fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Check your connection and try again.",
                        modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                        color = textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center,
                    )
                    // Leaves the screen through the same callback as the header's back button.
                    PrimaryButton("Back", true, onClick = onClose)
                }
            } else if (match != null) {
                // Used for a known match with no embed URL, such as a completed or cancelled
                // match.
                MatchSummary(model, match)
            } else {
                // Shown only while there is no URL, no failure and no match yet.
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = accent)
            }
        }

        // Controls under the table: status message, and rating and rematch once
        // the match is completed.
        if (match != null && (
                match.status != "in_progress" || model.localGameOver || model.message != null
            )
        ) {
            // Appears once the match is no longer live, the game is over locally, or there is a
            // message. The height cap of 300 dp with scrolling keeps it from squeezing the
            // weighted game area away. imePadding lifts the rating field above the keyboard.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp)
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Status text from the model; it can be the only thing shown here while the match
                // is still live.
                model.message?.let {
                    Text(it, color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }

                // Spectators never see the rating form. Players see either the form or a note that
                // they already rated.
                if (model.isPlayer && match.status == "completed") {
                    // submitRating is passed as a reference, so the form's (stars, comment) pair
                    // goes straight to the model.
                    if (!model.alreadyRated) RatingForm(model.busy, model::submitRating)
                    else Text("You rated this match.", color = textSecondary, fontSize = 14.sp)
                }

                // Only player A gets the rematch button. It is disabled while the model is busy,
                // which blocks repeat requests during a pending call.
                if (model.isPlayerA && match.status == "completed") {
                    OutlinedButton(
                        onClick = { model.requestRematch() },
                        modifier = Modifier.fillMaxWidth(), enabled = !model.busy,
                        shape = RoundedCornerShape(10.dp),
                        border = androidx.compose.foundation.BorderStroke(1.dp, accent),
                    ) { RematchLabel() }
                }

            }
        }
    }

    // Debug log dialog with a button that copies the log.
    if (showDebug) {
        // Entries are separated by a blank line. When there are none, the placeholder text is both
        // shown and copied.
        val logText = if (model.debugLog.isEmpty()) {
            "Nothing logged yet. Wait a few seconds and open this again."
        } else {
            model.debugLog.joinToString("\n\n")
        }
        // Built only while showDebug is true, so the log text reflects the model's log each time
        // the dialog recomposes.
        AlertDialog(
            onDismissRequest = { showDebug = false },
            confirmButton = {
                TextButton(onClick = { clipboard.setText(AnnotatedString(logText)) }) {
                    // Copies exactly the text shown, including the placeholder when the log is
                    // empty.
                    CopyLabel()
                }
            },
            dismissButton = { TextButton(onClick = { showDebug = false }) { CloseLabel() } },
            title = { DebugTitle() },
            text = {
                SelectionContainer {
                    // Inside SelectionContainer so parts of the log can be selected by hand. The
                    // height cap keeps long logs scrollable within the dialog.
                    Text(
                        logText,
                        modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                        color = textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                    )
                }
            },
            containerColor = surface,
        )
    }

    // Every way of closing the dialog clears confirmForfeit. Only the confirm button also calls
    // model.forfeit, and it closes the dialog first.
    if (confirmForfeit) {
        // Tapping outside counts as cancel, so an accidental dismissal never forfeits.
        AlertDialog(
            onDismissRequest = { confirmForfeit = false },
            confirmButton = {
                TextButton(onClick = { confirmForfeit = false; model.forfeit() }) { ForfeitLabel() }
            },
            dismissButton = {
                TextButton(onClick = { confirmForfeit = false }) { CancelLabel() }
            },
            title = { ForfeitTitle() },
            text = { ForfeitText() },
            containerColor = surface,
        )
    }
}

/** Bold, single-line player name that opens the player's profile when tapped. */
@Composable
private fun NameLink(name: String, onClick: () -> Unit) {
    // Long names are cut to one line with an ellipsis so the stake chip and links still fit in the
    // header row.
    Text(
        text = name,
        modifier = Modifier.clickable(onClick = onClick),
        color = textPrimary,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * Collects a 1 to 5 star rating and a one-line comment, then hands both to onSubmit. The parent
 * decides what happens after submission.
 */
@Composable
private fun RatingForm(submitting: Boolean, onSubmit: (Int, String) -> Unit) {
    // Starts at five stars. This state and the comment live only while the form is composed, so
    // they reset if the form leaves composition.
    var rating by remember { mutableIntStateOf(5) }
    var comment by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Rate your opponent", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.Top) {
            // Star i is filled when i <= rating, and tapping it sets the rating to i. With rating
            // 3, stars 1 to 3 are gold and filled, while stars 4 and 5 are outlines in the border
            // colour.
            for (i in 1..5) {
                Icon(
                    imageVector = if (i <= rating) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = "$i stars",
                    modifier = Modifier.size(36.dp).clickable { rating = i },
                    tint = if (i <= rating) Gold else border,
                )
                // Follows every star, including the last, which only adds trailing space.
                Spacer(Modifier.width(4.dp))
            }
        }
        // singleLine keeps the comment on one line, so Enter does not insert line breaks.
        OutlinedTextField(
            value = comment,
            onValueChange = { comment = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { RatingPlaceholder() },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                focusedBorderColor = accent, unfocusedBorderColor = border, cursorColor = accent,
                focusedPlaceholderColor = textSecondary, unfocusedPlaceholderColor = textSecondary,
            ),
        )
        // Disabled while submitting, so the same rating can't be sent twice while a submission is
        // under way.
        PrimaryButton(
            if (submitting) "Please wait..." else "Submit rating",
            enabled = !submitting,
            onClick = { onSubmit(rating, comment) },
        )
    }
}

// ---- WebView host ----------------------------------------------------------

@Composable
private fun GameWebView(
    url: String,
    onMessage: (String) -> Unit,
    onLog: (String) -> Unit,
    modifier: Modifier,
) {
    // This is the composition's context, handed to the WebViewClient; the factory receives its own
    // ctx for building or reusing the view.
    val context = LocalContext.current
    val currentOnMessage by rememberUpdatedState(onMessage)
    val currentOnLog by rememberUpdatedState(onLog)
    // Point the cache's callbacks at the current composition. The cached
    // WebView's bridge forwards through GameWebViewCache, so messages reach the
    // current screen rather than the one that created the view.
    SideEffect {
        // SideEffect runs after every successful composition. A reused WebView's bridge therefore
        // always reaches the callbacks of the screen currently showing it.
        GameWebViewCache.onMessage = onMessage
        GameWebViewCache.onLog = onLog
    }
    // Keeps a handle to the live WebView across recompositions so the Try again button can reload
    // it.
    val holder = remember { WebViewHolder() }
    // Starts false when the cache reports this URL as already loaded, so a reused view isn't
    // hidden under a spinner. Keying on url resets the state for a new URL.
    val loading = remember(url) { mutableStateOf(!GameWebViewCache.isLoaded(url)) }
    // Null means no error. A non-null value replaces the spinner with the error panel below.
    val webError = remember(url) { mutableStateOf<String?>(null) }
    // Host of the game page, handed to the WebViewClient.
    val allowedHost = remember(url) { Uri.parse(url).host }

    // Later children draw on top, so the loading and error panels cover the WebView rather than
    // replacing it.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The factory runs only when the AndroidView first enters composition; later
        // recompositions go through update.
        AndroidView(
            factory = { ctx ->
                // Reuse the cached WebView for this URL if there is one, so the
                // running game isn't loaded again.
                val cached = GameWebViewCache.reuse(ctx, url)
                if (cached != null) {
                    // A reused view keeps the settings, bridge, clients and loaded page set up
                    // when it was created, so none of the steps below run again.
                    return@AndroidView cached
                }
                WebView(MutableContextWrapper(ctx)).apply {
                    // Black behind the page until it paints.
                    setBackgroundColor(android.graphics.Color.BLACK)
                    // MutableContextWrapper, applied just above, is a context wrapper whose base
                    // context can be replaced after the view exists.
                    settings.apply {
                        // The game page and its scripts need JavaScript, and DOM storage gives
                        // them localStorage and sessionStorage.
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        // Lets the page start audio or video without a tap inside the WebView.
                        mediaPlaybackRequiresUserGesture = false
                        // No file access from the page.
                        allowFileAccess = false
                    }
                    // The name must stay "AndroidBridge", because the script in FORWARDER_JS calls
                    // AndroidBridge.onMessage with JSON strings. The lambda reads
                    // GameWebViewCache.onMessage at call time rather than capturing this
                    // composition's callback.
                    addJavascriptInterface(
                        GameBridge { msg -> GameWebViewCache.onMessage(msg) },
                        "AndroidBridge",
                    )
                    webChromeClient = GameWebConsoleClient()
                    // The client receives the loading and error states that the overlays below
                    // read, together with the game page's host.
                    webViewClient = GameWebViewClient(loading, allowedHost, context, webError)
                    // Set before the view is registered and the page starts loading, so Try again
                    // can reach it from the first error.
                    holder.view = this
                    // Registered with its URL before loadUrl, so the cache knows this view even
                    // while the page is still loading.
                    GameWebViewCache.register(this, url)
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { view ->
                // Hand the view back to the cache instead of destroying it, so
                // re-entering the match can reuse it.
                holder.view = null
                GameWebViewCache.release(view)
            },
            update = { holder.view = it },
        )

        // The error panel takes priority: the spinner shows only while loading and no error is
        // set.
        if (loading.value && webError.value == null) {
            Column(
                Modifier.fillMaxSize().background(Color.Black),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = accent)
                Text("Loading table...", modifier = Modifier.padding(top = 12.dp), color = textSecondary, fontSize = 14.sp)
            }
        }
        // Draws over the WebView and stays until the Try again button clears the error.
        webError.value?.let { err ->
            Column(
                Modifier.fillMaxSize().background(Color.Black).padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The err text comes from whatever the WebViewClient stored in webError.
                Text("Game didn't load", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    err, modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                    color = textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center,
                )
                // Clears the error and turns the spinner back on before reload. The overlay swaps
                // back to loading right away, and the client can set it again if the reload fails.
                PrimaryButton("Try again", true, onClick = {
                    webError.value = null
                    loading.value = true
                    holder.view?.reload()
                })
            }
        }
    }
}

// ---- Scoreboard -------------------------------------------------------------

@Composable
private fun MatchSummary(model: MatchRoomViewModel, match: com.ixrevan.app.data.FullMatch) {
    // Shown in the game area when there is no embed URL; the content depends only on the match's
    // status and scores.
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Unknown statuses are shown with underscores turned into spaces, so "in_progress" reads
        // "Match in progress".
        Text(
            when (match.status) {
                "completed" -> "Match complete"
                "cancelled" -> "Match cancelled"
                else -> "Match ${match.status.replace('_', ' ')}"
            },
            color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
        )
        // The score and winner appear only for completed matches; cancelled matches get a short
        // note instead.
        if (match.status == "completed") {
            // A missing score shows as 0, so a completed match with no scores reads "0 - 0".
            Text(
                "${match.scoreA ?: 0} - ${match.scoreB ?: 0}",
                modifier = Modifier.padding(top = 8.dp),
                color = accent, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold,
            )
            // Stays null when winnerId is null, for example after a draw, and then no winner line
            // is drawn.
            val winner = match.winnerId?.let { model.nameOf(it) }
            if (winner != null) {
                Text("Winner: $winner", modifier = Modifier.padding(top = 4.dp), color = textSecondary, fontSize = 15.sp)
            }
        } else if (match.status == "cancelled") {
            // The only explanation shown for a cancelled match; other non-completed statuses show
            // just the title.
            Text("This match didn't go ahead.", modifier = Modifier.padding(top = 6.dp), color = textSecondary, fontSize = 14.sp)
        }
    }
}
