package org.calmetix.growtopia64;

import android.Manifest;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The NativeActivity host, plus the Android services the native engine calls into.
public class GtActivity extends NativeActivity {
    private static final String ADS_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String ADS_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final String ADS_PACKAGE = "com.google.android.gms";

    static {
        // This runs when the class loads, so the native methods below are bound before onCreate or
        // any engine call.
        System.loadLibrary("growtopia64");
    }

    // Set up the input view and the system bars.
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Kept in a static so the engine's static getters can reach system services. Before this
        // assignment they return empty or base values.
        appContext = getApplicationContext();
        // Fetched on a worker thread so it never delays startup.
        fetchAdvertisingId();
        // A tiny focusable, text-accepting view is what gives the soft keyboard
        // something to attach to; it adds no drawing and never appears on screen.
        view = new InputView(this);
        // A 1x1 size keeps the view focusable and attached without covering the native surface.
        addContentView(view, new ViewGroup.LayoutParams(1, 1));
        applySystemBars();
    }

    private void applySystemBars() {
        final boolean night = isNight();
        final int bar = night ? Color.BLACK : Color.WHITE;
        final Window w = getWindow();

        // addFlags cannot remove TRANSLUCENT_STATUS/NAVIGATION, so drop them first
        // or the navigation bar color is ignored.
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // FULLSCREEN hides the status bar, and DRAWS_SYSTEM_BAR_BACKGROUNDS is required for
        // setNavigationBarColor to take effect.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.setNavigationBarColor(bar);

        int vis = View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Dark icons only make sense on a light bar; on dark they must stay white.
        if (!night && Build.VERSION.SDK_INT >= 26)
            vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        final View decor = w.getDecorView();
        decor.setSystemUiVisibility(vis);

        // Android 9+: let the window extend into the display cutout. Set by
        // reflection so this does not depend on the compile SDK.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                WindowManager.LayoutParams lp = w.getAttributes();
                // The field is looked up by name, and any failure on a device without it is
                // swallowed below.
                lp.getClass().getField("layoutInDisplayCutoutMode").setInt(lp, 1); // SHORT_EDGES
                w.setAttributes(lp);
            } catch (Throwable ignored) {}
        }

        // applySystemBars runs again on every configuration change and on every regain of focus.
        // The flag makes sure each listener is attached once.
        if (!insetsHooked) {
            insetsHooked = true;
            decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    reportSafeArea(insets);
                    // Let the view apply the insets as usual.
                    return v.onApplyWindowInsets(insets);
                }
            });
            // Re-request the insets whenever the decor view's bounds change.
            // One re-request per real size change, so no loop.
            decor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                        int ol, int ot, int orr, int ob) {
                    if (l != ol || t != ot || r != orr || b != ob) v.requestApplyInsets();
                }
            });
        }
        decor.requestApplyInsets();
        // Report the current insets right away as well; the listener above covers
        // later changes.
        reportSafeArea(decor.getRootWindowInsets());
    }

    private boolean isNight() {
        return (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // Read the display-cutout insets without naming the API 28 class, so this still
    // loads and runs on older versions. Any failure reads as 0.
    private static int cutoutInset(Object cutout, String getter) {
        // The getter's int is boxed by reflection. A missing method or a null result falls to the
        // catch and reads as 0.
        try { return (Integer) cutout.getClass().getMethod(getter).invoke(cutout); }
        catch (Throwable ignored) { return 0; }
    }

    private void reportSafeArea(WindowInsets in) {
        if (in == null) return;
        int l = in.getStableInsetLeft();
        int t = 0;
        int r = in.getStableInsetRight();
        int b = in.getStableInsetBottom();
        // Add the display cutout, read through reflection (absent parts are 0).
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                Object cut = in.getClass().getMethod("getDisplayCutout").invoke(in);
                if (cut != null) {
                    l = Math.max(l, cutoutInset(cut, "getSafeInsetLeft"));
                    // The stable top inset is not used because the status bar is hidden by the
                    // fullscreen flags. Only a cutout can push content down from the top.
                    t = Math.max(0, cutoutInset(cut, "getSafeInsetTop"));
                    r = Math.max(r, cutoutInset(cut, "getSafeInsetRight"));
                    b = Math.max(b, cutoutInset(cut, "getSafeInsetBottom"));
                }
            } catch (Throwable ignored) {}
        }
        // Recomputed each call so a theme change is picked up.
        int barcol = isNight() ? Color.BLACK : Color.WHITE;
        // Only forward when an edge or the bar color actually changed.
        if (l == lastL && t == lastT && r == lastR && b == lastB && barcol == lastColor) return;
        // The last-sent fields start at -1 and insets are never negative, so the first report
        // always reaches the engine.
        lastL = l; lastT = t; lastR = r; lastB = b; lastColor = barcol;
        nativeSafeArea(l, t, r, b, barcol);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reassert the bar setup when focus returns.
        if (hasFocus) applySystemBars();
    }

    // --- identifiers ---------------------------------------------------------

    // A device identifier: "35", one digit per Build field (its length mod 10),
    // then the IMEI and SIM serial when READ_PHONE_STATE is granted.
    public static String get_deviceID() {
        // Only the length of each field is used, modulo 10. For example, a BRAND of "google"
        // contributes 6, so the base id is always "35" plus 13 digits, 15 characters in all.
        String[] fields = {
            Build.BOARD, Build.BRAND, Build.CPU_ABI, Build.DEVICE, Build.DISPLAY,
            Build.HOST, Build.ID, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT,
            Build.TAGS, Build.TYPE, Build.USER
        };
        StringBuilder sb = new StringBuilder("35");
        for (String field : fields) {
            int len = field == null ? 0 : field.length();
            sb.append(len % 10);
        }
        String out = sb.toString();
        Context ctx = appContext;
        if (ctx != null) {
            try {
                // Without the permission, or before onCreate has set appContext, the id is just
                // the 15-character base.
                if (ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    String imei = tm.getDeviceId(), sim = tm.getSimSerialNumber();
                    out += (imei == null ? "" : imei) + (sim == null ? "" : sim);
                }
            } catch (Throwable ignored) {}           // null service / SecurityException
        }
        return out;
    }

    // The Wi-Fi adapter address, or empty when unavailable.
    public static String get_macAddress() {
        try {
            Context ctx = appContext;
            if (ctx == null) return "";
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            String mac = wm.getConnectionInfo().getMacAddress();
            return mac != null ? mac : "";
        } catch (Throwable t) {
            return "";
        }
    }

    // The Google advertising id, fetched at startup and cached; stays empty when
    // Google Play services is absent.
    private static volatile String advertiserId = "";

    // Fetched off the main thread: bind to the advertising id service, wait up to
    // 15 seconds for the binder, query it, then unbind.
    private void fetchAdvertisingId() {
        final Context ctx = getApplicationContext();
        Thread t = new Thread(new Runnable() { @Override public void run() {
            final BlockingQueue<IBinder> box = new LinkedBlockingQueue<>();
            ServiceConnection conn = new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName n, IBinder b) { box.offer(b); }
                @Override public void onServiceDisconnected(ComponentName n) {}
            };
            String id = "";
            boolean bound = false;
            try {
                Intent i = new Intent(ADS_ACTION);
                i.setPackage(ADS_PACKAGE);
                bound = ctx.bindService(i, conn, Context.BIND_AUTO_CREATE);
                if (bound) {
                    // onServiceConnected is delivered on the main thread, which is why this wait
                    // runs on a worker thread. A null result after 15 seconds leaves the id empty.
                    IBinder b = box.poll(15, TimeUnit.SECONDS);
                    if (b != null) {
                        // Hand-written IAdvertisingIdService proxy: getId is
                        // the first call transaction and the reply carries the id string.
                        Parcel data = Parcel.obtain(); Parcel reply = Parcel.obtain();
                        try {
                            data.writeInterfaceToken(ADS_DESCRIPTOR);
                            b.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                            // This throws if the service replied with an exception, and the outer
                            // catch then leaves the id empty.
                            reply.readException();
                            String s = reply.readString();
                            id = s != null ? s : "";
                        } finally { reply.recycle(); data.recycle(); }
                    }
                }
            } catch (Throwable ignored) {          // GMS absent / denied / timed out: id stays empty
            } finally {
                // Unbind only after a successful bind, and unbind even when the query failed or
                // timed out.
                if (bound) { try { ctx.unbindService(conn); } catch (Throwable ignored) {} }
            }
            // Written once, so readers see either "" or the final id and never a partial value.
            advertiserId = id;
        } }, "gt-adid");
        // A daemon thread, so a slow or stuck bind never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    // The lowercased language_country of the default locale.
    public static String get_region() {
        Locale loc = Locale.getDefault();
        // An example is "en_US", which becomes "en_us". An empty country yields a trailing
        // underscore, as in "en_".
        return (loc.getLanguage() + "_" + loc.getCountry()).toLowerCase();
    }

    // The cached advertising id, empty until the async fetch lands.
    public static String get_advertisingIdentifier() {
        // Returns "" both before the fetch completes and when it fails.
        return advertiserId == null ? "" : advertiserId;
    }

    // Open an http(s) URL in the browser.
    public void openUrl(final String url) {
        // Only short http:// or https:// URLs; everything else is silently dropped.
        if (url == null || url.length() > 2048) return;
        // Locale.ROOT makes the scheme check independent of the device language.
        String lower = url.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return;
        runOnUiThread(new Runnable() { @Override public void run() {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addCategory(Intent.CATEGORY_BROWSABLE);   // browser, not a deep link
                // Needed because the browser is started as its own task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.w("growtopia64", "openUrl: no browser available");
            } catch (SecurityException e) {
                Log.w("growtopia64", "openUrl: refused by the system");
            } catch (RuntimeException e) {
                Log.w("growtopia64", "openUrl failed: " + e);
            }
        } });
    }

    // --- soft keyboard ---

    private static volatile Context appContext;

    // The last edge insets (l,t,r,b) and bar color reported, so getting the same value
    // again does nothing.
    private int lastL = -1, lastT = -1, lastR = -1, lastB = -1, lastColor = 0;
    private boolean insetsHooked = false;

    private InputView view;
    /**
     * Read and written only on the UI thread: in showKeyboard's runnable and in key dispatch.
     */
    private static boolean keyboardShown = false;

    // Engine to Java: open the soft keyboard when show is true, close it when false.
    public void showKeyboard(final boolean show) {
        runOnUiThread(new Runnable() { @Override public void run() {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null || view == null) return;
            // Recorded before the IME call so that a back key arriving in between is already
            // matched against the new state.
            keyboardShown = show;
            if (show) {
                view.requestFocus();
                // Flush the stale connection so a field switch is always a clean restart.
                imm.restartInput(view);
                // SHOW_FORCED keeps the keyboard up even though the focused view is invisible.
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } });
    }

    private static native void nativeText(int codepoint); // one character into the field
    // The edge insets (l,t,r,b) and the bar color, sent whenever they change.
    private static native void nativeSafeArea(int l, int t, int r, int b, int bottomcolor);
    // The keyboard was dismissed with the back key rather than through showKeyboard.
    private static native void nativeKeyboardDismissed();

    // ---- text delivery + maxlen ----

    private static volatile int textMax = Integer.MAX_VALUE; // field maxlen; <=0 = none
    private static volatile int textLen = 0;                 // current char count of the field

    public void setTextState(int maxlen, int len) {
        // A maxlen of 0 or less means no limit, and a negative len is treated as 0.
        textMax = maxlen <= 0 ? Integer.MAX_VALUE : maxlen;
        textLen = len < 0 ? 0 : len;
    }

    // One typed char to the engine, dropped past maxlen; backspace always forwards
    // and never lets len go negative.
    static boolean sendText(int codepoint) {
        if (codepoint == 8) {                      // backspace forwards regardless of maxlen and
            if (textLen > 0) textLen--;            // clamps so len never goes negative
            nativeText(8);
            return true;
        }
        // Enter bypasses the length check, so a full field can still be submitted.
        if (codepoint != 13 && textLen >= textMax) return false;
        if (codepoint != 13) textLen++;            // Enter does not count toward the length
        nativeText(codepoint);
        return true;
    }

    // Invisible text-editor view. A back key release while the keyboard is shown
    // tells the engine the keyboard closed; the event is still passed on.
    private static final class InputView extends View {
        InputView(Context c) {
            super(c);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override public boolean onCheckIsTextEditor() { return true; }

        @Override public boolean dispatchKeyEventPreIme(KeyEvent e) {
            if (keyboardShown
                    && e.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && e.getAction() == KeyEvent.ACTION_UP) {
                keyboardShown = false;
                nativeKeyboardDismissed();
            }
            return super.dispatchKeyEventPreIme(e);
        }

        @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // Plain text with no suggestions, so the IME sends characters the engine can take one
            // at a time.
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            // A fresh connection is created on each restartInput, so the composing count starts at
            // 0 for every field.
            return new Conn(this);
        }

        @Override public boolean onKeyDown(int code, KeyEvent e) {
            if (Conn.forwardKey(e)) return true;
            return super.onKeyDown(code, e);
        }
    }

    // The connection the IME commits through; text and key events are both
    // forwarded to the engine character by character.
    private static final class Conn extends BaseInputConnection {
        private int composing = 0; // chars the live composition has sent so far

        Conn(View v) { super(v, false); }

        static boolean forwardKey(KeyEvent e) {
            if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
            int code = e.getKeyCode();
            if (code == KeyEvent.KEYCODE_DEL) { sendText(8); return true; }
            if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                sendText(13);
                return true;
            }
            // The back key is left for the system to handle.
            if (code == KeyEvent.KEYCODE_BACK) return false;
            // COMBINING_ACCENT_MASK clears the COMBINING_ACCENT high bit, so a dead key arrives as
            // its plain accent character rather than as a negative value.
            int cp = e.getUnicodeChar() & KeyCharacterMap.COMBINING_ACCENT_MASK;
            if (cp != 0) { sendText(cp); return true; }
            return false;
        }

        // Swap the live composition out: the engine has no composition concept, so
        // uncommitted and committed text are handled identically from here.
        private void replaceComposing(CharSequence t) {
            // Each composition update is replayed as backspaces plus retyped characters. For
            // example, composing "ab" then "abc" sends 2 backspaces, then a, b and c, leaving
            // composing at 3.
            for (int i = 0; i < composing; i++) sendText(8); //prior composition out
            composing = 0;
            String s = t.toString();
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                i += Character.charCount(cp);
                // composing counts only the characters the engine accepted, so the next
                // replacement deletes exactly those and no earlier text.
                if (!sendText(cp)) break; //maxlen stops the flood too
                composing++;
            }
        }

        @Override public boolean setComposingText(CharSequence text, int pos) {
            replaceComposing(text);
            return true;
        }

        @Override public boolean commitText(CharSequence text, int pos) {
            replaceComposing(text);
            composing = 0; //a commit ends the composition
            return true;
        }

        @Override public boolean finishComposingText() {
            // The text already sent stays in the field, and the next composition starts without
            // deleting it.
            composing = 0;
            return true;
        }

        @Override public boolean deleteSurroundingText(int before, int after) {
            // Each deleted character becomes one backspace. The after count has no backspace
            // equivalent and is not acted on.
            for (int i = 0; i < before; i++) sendText(8); // only text before the cursor is deleted
            composing = 0;
            return true;
        }

        @Override public boolean sendKeyEvent(KeyEvent e) {
            // Keys that forwardKey does not consume fall through to the default handling.
            return forwardKey(e) || super.sendKeyEvent(e);
        }

        @Override public boolean performEditorAction(int action) {
            sendText(13); // IME action (Go/Done) maps to Enter
            return true;
        }
    }
}
