package ru.briderix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /** Keeps every script the WebView evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static List<String> scripts(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((RecordingWebView) Shadow.extract(content.getChildAt(0))).scripts;
    }

    private static String last(List<String> scripts) {
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void startShowsWebViewAndInjectsScannerInfo() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String script = last(scripts(activity));
        assertTrue(script, script.startsWith("window.__REVIZOR_HARDWARE_SCANNER__ = {\"hasScanner\":false,\"type\":\"none\""));
    }

    @Test
    public void movfastBindsScanServiceOnceAndDeliversItsScans() throws Exception {
        ShadowBuild.setManufacturer("Movfast");
        List<String> calls = new ArrayList<>();
        IBinder[] callback = new IBinder[1];
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.xcheng.scanner.IScanner");
                if (code == 1) {
                    callback[0] = data.readStrongBinder();
                    calls.add("1");
                } else {
                    calls.add(code + "=" + (code == 58 ? data.readString() : String.valueOf(data.readInt())));
                }
                reply.writeNoException();
                return true;
            }
        };
        Intent intent = new Intent("com.xcheng.scannere3.scanservice").setPackage("com.xcheng.scannere3");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.xcheng.scannere3", "ScanService"), service);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.getBoundServiceConnections().size());
        assertEquals(List.of("41=1", "42=1", "40=1", "61=0", "58=ru.briderix.mobile", "1"), calls);

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.xcheng.scanner.IScannerCallBack");
        data.writeString("  4600000000001 \n");
        callback[0].transact(1, data, Parcel.obtain(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.dispatchEvent(new CustomEvent('hardwareScan', { detail: { barcode: '4600000000001' } }));",
                last(scripts(controller.get())));

        controller.pause().stop().destroy();
        assertTrue(app.getBoundServiceConnections().isEmpty());
    }
}
