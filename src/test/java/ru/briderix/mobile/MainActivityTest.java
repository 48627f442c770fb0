/*
 * Robolectric tests for MainActivity, run with a WebView shadow that records every script the page
 * evaluates. Each test fakes device traits (Build fields, system properties, installed packages,
 * input devices) or scanner traffic (broadcasts, a bound Binder service, input-device listener
 * calls). It then launches the activity through an ActivityController and asserts on the scripts,
 * the broadcasts or the service connections. Helpers read the script list from the WebView that
 * sits first in the content view, so a launched activity must show its WebView there. Main-looper
 * idling after each stimulus lets posted work finish before the assertions run.
 */
package ru.briderix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Config shadow applies to every WebView these tests create, so each launched activity's
 * WebView records into its own list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /** Keeps every script the WebView evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Scripts are kept in evaluation order, so tests can check the last one or the one before
         * it.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before delegating, so the parent shadow still tracks its last
            // script and callback as usual.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Returns the live list of the WebView that is first in the content view, so scripts evaluated
     * later show up in a list that was fetched earlier. The cast fails if that child is not
     * shadowed by RecordingWebView.
     */
    private static List<String> scripts(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((RecordingWebView) Shadow.extract(content.getChildAt(0))).scripts;
    }

    /**
     * Throws on an empty list, so callers must expect at least one script.
     */
    private static <T> T last(List<T> items) {
        return items.get(items.size() - 1);
    }

    /**
     * The argument must already be escaped the way the activity escapes it, for example A'B passed
     * as A\'B.
     */
    private static String hardwareScan(String escapedBarcode) {
        return "window.dispatchEvent(new CustomEvent('hardwareScan', { detail: { barcode: '" + escapedBarcode + "' } }));";
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling runs the receivers and anything they post, so their scripts exist before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scanner description that a launch on this device injects. */
    private static String describe(String manufacturer, String model) {
        // Build values set here persist for later launches within the same test. Each call builds
        // a fresh activity, and the last script after setup is its injected description.
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        return last(scripts(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    private static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Makes the package manager report the package as installed, so detection based on package
        // presence can be driven.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void startShowsWebViewAndInjectsScannerInfo() {
        // Sends the activity's log output to the console, which helps when the prefix assertion
        // fails.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String script = last(scripts(activity));
        // An unmodified Robolectric device has no scanner traits, so the description starts with
        // hasScanner false and type none. Only the prefix is checked.
        assertTrue(script, script.startsWith("window.__REVIZOR_HARDWARE_SCANNER__ = {\"hasScanner\":false,\"type\":\"none\""));
    }

    @Test
    public void movfastBindsScanServiceOnceAndDeliversItsScans() throws Exception {
        // The Movfast manufacturer selects the path that binds the scan service.
        ShadowBuild.setManufacturer("Movfast");
        List<String> calls = new ArrayList<>();
        // A one-element array lets the anonymous Binder hand the received callback back to the
        // test.
        IBinder[] callback = new IBinder[1];
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface throws on a wrong descriptor, so a mismatched interface token
                // fails the transaction.
                data.enforceInterface("com.xcheng.scanner.IScanner");
                // Code 1 carries a binder, which the test keeps and later calls as the service
                // would.
                if (code == 1) {
                    callback[0] = data.readStrongBinder();
                    calls.add("1");
                } else {
                    // Code 58 carries a string and every other code an int, and each is logged as
                    // code=value so call order and arguments are checked together.
                    calls.add(code + "=" + (code == 58 ? data.readString() : String.valueOf(data.readInt())));
                }
                reply.writeNoException();
                return true;
            }
        };
        // ShadowApplication hands out the Binder only for an intent equal to this one, so action
        // and package must match what the activity binds.
        Intent intent = new Intent("com.xcheng.scannere3.scanservice").setPackage("com.xcheng.scannere3");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.xcheng.scannere3", "ScanService"), service);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one connection after setup and idle shows the service is bound once.
        assertEquals(1, app.getBoundServiceConnections().size());
        assertEquals(List.of("41=1", "42=1", "40=1", "61=0", "58=ru.briderix.mobile", "1"), calls);

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.xcheng.scanner.IScannerCallBack");
        // The padding and trailing newline test trimming; the script must carry plain
        // 4600000000001.
        data.writeString("  4600000000001 \n");
        // Transacting code 1 with the callback interface token imitates the service delivering a
        // scan.
        callback[0].transact(1, data, Parcel.obtain(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(hardwareScan("4600000000001"), last(scripts(controller.get())));

        controller.pause().stop().destroy();
        // Destroy must release the binding.
        assertTrue(app.getBoundServiceConnections().isEmpty());

        // A scan service missing at start is bound on a later resume.
        calls.clear();
        // Making the action unbindable makes bindService fail, so the activity starts without the
        // service.
        app.declareActionUnbindable(intent.getAction());
        ActivityController<MainActivity> retry = Robolectric.buildActivity(MainActivity.class).setup().pause();
        // Once binding is allowed again, the resume alone must bind the service and replay the
        // same call sequence.
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().clear();
        retry.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("41=1", "42=1", "40=1", "61=0", "58=ru.briderix.mobile", "1"), calls);
    }

    @Test
    public void detectsScannerFromDevice() {
        // The scanner-model property alone makes an Acme device zebra, and its value becomes
        // scannerModel.
        ShadowSystemProperties.override("ro.symbol.scanner.model", "SE4710");
        String zebra = describe("Acme", "TC52");
        assertTrue(zebra, zebra.contains("{\"hasScanner\":true,\"type\":\"zebra\",\"deviceModel\":\"TC52\",\"manufacturer\":\"Acme\",\"scannerModel\":\"SE4710\""));
        // With the property cleared, the installed DataWedge package alone still gives zebra.
        ShadowSystemProperties.override("ro.symbol.scanner.model", "");
        installPackage("com.symbol.datawedge");
        assertTrue(describe("Acme", "X1").contains("\"type\":\"zebra\""));
        // Removing the package keeps it from deciding the manufacturer-based cases below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.symbol.datawedge");
        assertTrue(describe("Honeywell", "X1").contains("\"type\":\"honeywell\""));
        assertTrue(describe("UROVO", "X1").contains("\"type\":\"urovo\""));
        assertTrue(describe("Newland", "X1").contains("\"type\":\"newland\""));
        assertTrue(describe("Point Mobile", "X1").contains("{\"hasScanner\":true,\"type\":\"generic\""));
        // The package stays installed for the checks below, yet a Honeywell maker still reports
        // honeywell, so the maker outranks this package.
        installPackage("com.xcheng.scannere3");
        assertTrue(describe("Acme", "X1").contains("\"type\":\"movfast\""));

        // An external input device with a scanner-like name wins over the maker; an internal one does not count.
        InputManager inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // An internal device does not count even though its name says scanner.
        shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(8).setName("Built-in scanner").setExternal(false).build());
        assertTrue(describe("Honeywell", "X1").contains("\"type\":\"honeywell\""));
        shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("Netum Barcode").setExternal(true).build());
        // An external device named like a scanner gives type bluetooth, uses its name as
        // deviceModel and appends externalScannerName last.
        String external = describe("Honeywell", "X1");
        assertTrue(external, external.contains("\"type\":\"bluetooth\",\"deviceModel\":\"Netum Barcode\""));
        assertTrue(external, external.endsWith("\"externalScannerName\":\"Netum Barcode\"};"));
    }

    @Test
    public void zebraStartConfiguresDataWedgeAndResumeSwitchesProfile() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(MainActivity.class).setup();
        // A default device sends no DataWedge broadcasts.
        assertTrue(app.getBroadcastIntents().isEmpty());

        // Model TC52 alone triggers the three broadcasts: create profile, set config and switch
        // profile, in that order.
        ShadowBuild.setModel("TC52");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<Intent> sent = app.getBroadcastIntents();
        assertEquals(3, sent.size());
        assertEquals("com.symbol.datawedge.api.ACTION", sent.get(0).getAction());
        assertEquals("Revizor", sent.get(0).getStringExtra("com.symbol.datawedge.api.CREATE_PROFILE"));
        Bundle config = sent.get(1).getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
        // APP_LIST ties the profile to this app's package.
        assertEquals("ru.briderix.mobile", ((Bundle) config.getParcelableArray("APP_LIST")[0]).getString("PACKAGE_NAME"));
        List<Bundle> plugins = config.getParcelableArrayList("PLUGIN_CONFIG");
        assertEquals("BARCODE", plugins.get(0).getString("PLUGIN_NAME"));
        assertEquals("INTENT", plugins.get(1).getString("PLUGIN_NAME"));
        // The INTENT plugin must broadcast the action the activity's receiver listens for.
        assertEquals("ru.briderix.mobile.SCAN", plugins.get(1).getBundle("PARAM_LIST").getString("intent_action"));
        assertEquals("2", plugins.get(1).getBundle("PARAM_LIST").getString("intent_delivery"));
        assertEquals("KEYSTROKE", plugins.get(2).getString("PLUGIN_NAME"));
        assertEquals("Revizor", sent.get(2).getStringExtra("com.symbol.datawedge.api.SWITCH_TO_PROFILE"));

        // Each resume sends one more switch-profile broadcast, giving four in total.
        controller.pause().resume();
        assertEquals(4, app.getBroadcastIntents().size());
        assertEquals("Revizor", last(app.getBroadcastIntents()).getStringExtra("com.symbol.datawedge.api.SWITCH_TO_PROFILE"));
    }

    @Test
    public void scanBroadcastsReachWebAppWhileResumed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> scripts = scripts(controller.get());
        // Trace: the value is trimmed to A'B\C, CR, LF, D, then each quote becomes \', the
        // backslash \\ and CR LF \r\n.
        send(new Intent("ru.briderix.mobile.SCAN").putExtra("com.symbol.datawedge.data_string", " A'B\\C\r\nD \n"));
        assertEquals(hardwareScan("A\\'B\\\\C\\r\\nD"), last(scripts));
        // The xcheng broadcast carries raw bytes, which must arrive as the same text.
        send(new Intent("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST")
                .putExtra("EXTRA_BARCODE_DECODING_DATA", "4600000000001".getBytes()));
        assertEquals(hardwareScan("4600000000001"), last(scripts));

        // An empty scan and a scan while paused must both add no script, so the count stays
        // unchanged.
        int count = scripts.size();
        send(new Intent("ru.briderix.mobile.SCAN").putExtra("com.symbol.datawedge.data_string", ""));
        controller.pause();
        send(new Intent("ru.briderix.mobile.SCAN").putExtra("com.symbol.datawedge.data_string", "123"));
        assertEquals(count, scripts.size());
        controller.resume();
        send(new Intent("ru.briderix.mobile.SCAN").putExtra("com.symbol.datawedge.data_string", "123"));
        assertEquals(hardwareScan("123"), last(scripts));
    }

    @Test
    public void externalScannerHotPlugReinjectsDescriptionAndNotifies() throws Exception {
        String changed = "window.dispatchEvent(new CustomEvent('hardwareScannerChanged'));";
        InputManager inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // Calling this private method by reflection drives the registered input-device listeners
        // as the platform would.
        Method notifyListeners = InputManagerGlobal.class.getDeclaredMethod("sendMessageToInputDeviceListenersLocked", int.class, int.class);
        notifyListeners.setAccessible(true);

        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> scripts = scripts(first.get());
        shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("Netum Barcode").setExternal(true).build());
        notifyListeners.invoke(InputManagerGlobal.getInstance(), 1 /* added */, 7);
        shadowOf(Looper.getMainLooper()).idle();
        // The new description is injected before the change event, so it is second to last.
        assertTrue(scripts.get(scripts.size() - 2).contains("\"type\":\"bluetooth\",\"deviceModel\":\"Netum Barcode\""));
        assertEquals(changed, last(scripts));

        // Nothing changed: nothing is dispatched. After destroy the listener is gone.
        int count = scripts.size();
        // A Bluetooth connect with no change in input devices must dispatch nothing.
        send(new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
        first.pause().stop().destroy();
        // After destroy, the removal notice must reach no listener, so the list does not grow.
        shadowOf(inputManager).removeInputDevice(7);
        notifyListeners.invoke(InputManagerGlobal.getInstance(), 2 /* removed */, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, scripts.size());

        scripts = scripts(Robolectric.buildActivity(MainActivity.class).setup().get());
        // This device is added without notifying listeners, so only the Bluetooth broadcast can
        // make the activity notice it.
        shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(8).setName("Netum Barcode").setExternal(true).build());
        send(new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
        assertTrue(scripts.get(scripts.size() - 2).contains("\"type\":\"bluetooth\""));
        assertEquals(changed, last(scripts));
    }
}
