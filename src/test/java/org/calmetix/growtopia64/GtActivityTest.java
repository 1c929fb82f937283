/*
 * Robolectric tests that run GtActivity through its lifecycle and check what it sends to the
 * native engine, which appears here as messages logged under the "engine" tag. Each test builds
 * the activity with start() or with a registered advertising id service, then drives it through
 * window insets, configuration and focus changes, input connections or key events. Tests clear the
 * log right before the step under test, so each assertion sees only the messages that step
 * produced. The static getters read values that GtActivity sets up during activity setup.
 */
package org.calmetix.growtopia64;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.calmetix.growtopia64.stubs.AdvertisingIdService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GtActivityTest {
    /**
     * Action and package that GtActivity binds to for the advertising id; a test must register a
     * service for this exact pair, or start() makes the action unbindable.
     */
    private static final String ADS_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String ADS_PACKAGE = "com.google.android.gms";

    private final Application app = RuntimeEnvironment.getApplication();

    // What the engine stand-in received since the log was last cleared.
    private static List<String> engine() {
        List<String> out = new ArrayList<>();
        // Messages come back in logging order, so assertions check both the content and the order
        // of engine calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) out.add(item.msg);
        return out;
    }

    // Play services is absent unless a test registers the advertising id stand-in first.
    private ActivityController<GtActivity> start() {
        // setup() runs the lifecycle through resume, so the bind attempt and the first safe area
        // report have already happened when this returns.
        shadowOf(app).declareActionUnbindable(ADS_ACTION);
        return Robolectric.buildActivity(GtActivity.class).setup();
    }

    // Idles the main looper, which delivers onServiceConnected, until the worker has fetched the id.
    private static String awaitAdvertisingId(String expected) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, about five seconds. It returns the current value
        // even on timeout, so a failed assertion shows the id that actually arrived.
        for (int i = 0; i < 500 && !expected.equals(GtActivity.get_advertisingIdentifier()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return GtActivity.get_advertisingIdentifier();
    }

    private static View input(GtActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on GtActivity adding its input view after all other content, which makes it the
        // last child of the content frame.
        return content.getChildAt(content.getChildCount() - 1);
    }

    // An input connection on a field in the given state, and an empty engine log.
    private static InputConnection typing(GtActivity activity, int maxlen, int len) {
        // The tests show that a maxlen of 0 lets every character through. The log is cleared
        // before the connection is created, so only typed input is recorded.
        activity.setTextState(maxlen, len);
        ShadowLog.clear();
        return input(activity).onCreateInputConnection(new EditorInfo());
    }

    private static WindowInsets insets(Insets stable, Insets cutout) {
        // A null cutout builds insets with no display cutout at all. Otherwise the cutout carries
        // only safe insets and no bounding rectangles.
        return new WindowInsets.Builder().setStableInsets(stable)
                .setDisplayCutout(cutout == null ? null : new DisplayCutout(cutout, null, null, null, null))
                .build();
    }

    @Test
    public void startAddsTheInputViewAppliesTheBarsAndReportsTheSafeAreaOnce() {
        GtActivity activity = start().get();
        View input = input(activity);
        assertEquals(1, input.getLayoutParams().width);
        assertEquals(1, input.getLayoutParams().height);
        assertTrue(input.isFocusable());
        Window w = activity.getWindow();
        assertTrue((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(Color.WHITE, w.getNavigationBarColor());
        // The safe area message reads left, top, right, bottom, then the bar color as hex ARGB.
        // Before any insets arrive, all four edges are zero.
        assertEquals(asList("safeArea 0 0 0 0 ffffffff"), engine());
    }

    @Test
    public void nightThemeAndInsetsReachTheEngineOnceAndFocusReappliesTheBars() {
        ActivityController<GtActivity> controller = start();
        Window w = controller.get().getWindow();
        ShadowLog.clear();
        Configuration night = new Configuration(controller.get().getResources().getConfiguration());
        // Replaces only the night bits of uiMode and keeps the other mode bits of the current
        // configuration.
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        controller.configurationChange(night);
        assertEquals(Color.BLACK, w.getNavigationBarColor());
        WindowInsets in = insets(Insets.of(10, 20, 30, 40), Insets.of(15, 7, 25, 0));
        w.getDecorView().dispatchApplyWindowInsets(in);
        w.getDecorView().dispatchApplyWindowInsets(in);
        // The theme change reports black with zero edges. The first insets give left
        // max(10,15)=15, top 7 from the cutout, right max(30,25)=30 and bottom max(40,0)=40. The
        // identical second dispatch adds nothing, so unchanged values are not sent again.
        assertEquals(asList("safeArea 0 0 0 0 ff000000", "safeArea 15 7 30 40 ff000000"), engine());

        w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Losing and regaining focus restores the fullscreen flag that the line above cleared.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertTrue((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void safeAreaTakesTheTopFromTheCutoutAlone() {
        Window w = start().get().getWindow();
        ShadowLog.clear();
        w.getDecorView().dispatchApplyWindowInsets(insets(Insets.of(10, 20, 30, 40), null));
        // Without a cutout the top is 0 even though the stable top is 20. The other edges come
        // from the stable insets.
        assertEquals(asList("safeArea 10 0 30 40 ffffffff"), engine());
    }

    @Test
    public void deviceIdAddsTheImeiAndSimSerialOnlyWithPhoneStatePermission() {
        start();
        String base = GtActivity.get_deviceID();
        assertTrue(base, base.matches("35[0-9]{13}"));
        // The fourth character is the digit of the brand name's length modulo 10. For a brand of 7
        // letters it is '7'.
        assertEquals('0' + Build.BRAND.length() % 10, base.charAt(3));

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("490154203237518");
        shadowOf(tm).setSimSerialNumber("8944500102198304826");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is granted, the IMEI and then the SIM serial are appended to the
        // same base, with no separator.
        assertEquals(base + "490154203237518" + "8944500102198304826", GtActivity.get_deviceID());
    }

    @Test
    public void macAddressIsTheWifiAdaptersOrEmptyWhenUnreadable() {
        start();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:1a:2b:3c:4d:5e");
        shadowOf(wm).setConnectionInfo(info);
        assertEquals("02:1a:2b:3c:4d:5e", GtActivity.get_macAddress());
        shadowOf(wm).setAccessWifiStatePermission(false);
        // Without wifi state access the getter returns an empty string rather than failing.
        assertEquals("", GtActivity.get_macAddress());
    }

    @Test
    public void regionIsTheLowercasedLanguageAndCountry() {
        start();
        Locale.setDefault(Locale.US);
        assertEquals("en_us", GtActivity.get_region());
        Locale.setDefault(new Locale("fr"));
        // With no country, the underscore still follows the language.
        assertEquals("fr_", GtActivity.get_region());
    }

    @Test
    public void advertisingIdIsWhatTheServiceAnswersOrEmptyWhenItCannotBeBound() throws Exception {
        String id = "38400000-8cf0-11bd-b23e-10b96e40000d";
        // The service answers the getId transaction with this id. Binding goes through the action
        // and package pair, so the component's class name only has to be non-empty.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ADS_ACTION).setPackage(ADS_PACKAGE),
                new ComponentName(ADS_PACKAGE, "AdvertisingIdService"), new AdvertisingIdService(id));
        Robolectric.buildActivity(GtActivity.class).setup();
        assertEquals(id, awaitAdvertisingId(id));
        // The id is static, so a second activity that cannot bind overwrites the earlier value
        // with an empty string.
        start();
        assertEquals("", awaitAdvertisingId(""));
    }

    @Test
    public void openUrlStartsABrowsableViewInANewTask() {
        GtActivity activity = start().get();
        // An upper-case scheme is accepted, and the URL is passed through unchanged.
        activity.openUrl("HTTPS://example.com/page");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("HTTPS://example.com/page", i.getDataString());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openUrlRefusesOtherSchemesNullAndOverlongUrls() {
        GtActivity activity = start().get();
        // The prefix is 19 characters, so longest is exactly 2048 characters. One more character
        // is refused.
        String longest = "http://example.com/" + "a".repeat(2048 - 19);
        for (String url : asList("ftp://example.com", "javascript:alert(1)", null, longest + "a")) {
            activity.openUrl(url);
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
        activity.openUrl(longest);
        assertEquals(longest, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void showKeyboardShowsAndHidesTheSoftKeyboard() {
        GtActivity activity = start().get();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.showKeyboard(true);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        activity.showKeyboard(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void typedTextReachesTheEngineAsCodePoints() {
        GtActivity activity = start().get();
        activity.showKeyboard(true);
        InputConnection ic = typing(activity, 0, 0);
        // "a€" gives 97 and 8364, one code point each. The composing "b" reaches the engine at
        // once as 98, and the deletion arrives as backspace 8.
        ic.commitText("a€", 1);
        ic.setComposingText("b", 1);
        ic.deleteSurroundingText(1, 0);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // Keys dispatched through the activity reach the engine the same way as IME text: C
        // becomes 99, and Done becomes 13.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(asList("text 97", "text 8364", "text 98", "text 8", "text 13", "text 99", "text 8"),
                engine());
    }

    @Test
    public void textLimitPassesEnterAndBackspaceAndNeverGoesBelowZero() {
        GtActivity activity = start().get();
        // Limit 2 with one character already counted, so exactly one more character fits.
        InputConnection ic = typing(activity, 2, 1);
        ic.commitText("xy", 1);                         // y would pass the limit
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE); // a full field can still be sent
        ic.deleteSurroundingText(1, 0);                 // Enter didn't count: len 2 -> 1
        ic.commitText("p", 1);
        ic.deleteSurroundingText(3, 0);                 // len 2 -> 0, one backspace more
        ic.commitText("qrs", 1);                        // len stayed at 0, so s is over the limit
        assertEquals(asList("text 120", "text 13", "text 8", "text 112", "text 8", "text 8", "text 8",
                "text 113", "text 114"), engine());
    }

    @Test
    public void aChangedCompositionIsReplayedAsBackspacesAndRetypedCharacters() {
        GtActivity activity = start().get();
        InputConnection ic = typing(activity, 0, 0);
        ic.setComposingText("ab", 1);
        // Growing the composition from "ab" to "abc" takes back both characters and retypes all
        // three, rather than sending only the new c.
        ic.setComposingText("abc", 1);
        ic.finishComposingText();
        // Finishing commits the composition, so a new one starts from empty and deletes nothing.
        ic.setComposingText("d", 1);                    // the finished text stays
        assertEquals(asList("text 97", "text 98", "text 8", "text 8", "text 97", "text 98", "text 99",
                "text 100"), engine());

        ic = typing(activity, 2, 0);
        ic.setComposingText("abc", 1);                  // c is over the limit
        // Only characters that were actually sent are taken back. c was dropped, so two backspaces
        // precede x.
        ic.setComposingText("x", 1);                    // so only a and b are taken back
        assertEquals(asList("text 97", "text 98", "text 8", "text 8", "text 120"), engine());
    }

    @Test
    public void backReleasedWithTheKeyboardShownTellsTheEngineOnce() {
        GtActivity activity = start().get();
        View decor = activity.getWindow().getDecorView();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.showKeyboard(true);
        ShadowLog.clear();
        decor.dispatchKeyEventPreIme(down);
        // Down and then up with the keyboard shown reports the dismissal. The repeated up is
        // ignored because the keyboard now counts as hidden.
        decor.dispatchKeyEventPreIme(up);
        decor.dispatchKeyEventPreIme(up);
        assertEquals(asList("keyboardDismissed"), engine());

        activity.showKeyboard(true);
        activity.showKeyboard(false);
        ShadowLog.clear();
        // After showKeyboard(false), releasing back sends nothing.
        decor.dispatchKeyEventPreIme(up);
        assertEquals(asList(), engine());
    }
}
