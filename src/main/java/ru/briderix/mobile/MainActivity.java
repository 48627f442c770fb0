/*
 * Detects whether the device has a barcode scanner, sets up the vendor-specific channel for it,
 * and forwards each decoded barcode into the Capacitor WebView as a 'hardwareScan' DOM event.
 * Scanners are recognised as an external input device, or as a vendor terminal identified from
 * build fields, a system property or installed packages. detectHardwareScanner fills four fields,
 * and injectScannerInfoToWeb serialises them into window.__REVIZOR_HARDWARE_SCANNER__. Scans
 * arrive two ways: as broadcasts caught by a receiver that exists only between onResume and
 * onPause, and, on Movfast terminals, through a binder callback registered once the scanner
 * service connects. The WebView multiprocess switch has to run before super.onCreate.
 */
package ru.briderix.mobile;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.InputDevice;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "RevizorHardware";
    private static final String DATAWEDGE_ACTION = "com.symbol.datawedge.api.ACTION";
    private static final String SCAN_INTENT_ACTION = "ru.briderix.mobile.SCAN";

    /**
     * Detection state, rewritten on every detectHardwareScanner call. scannerType is one of
     * "none", "bluetooth", "zebra", "honeywell", "urovo", "newland", "movfast" or "generic", and
     * hasHardwareScanner is false only together with "none".
     */
    private boolean hasHardwareScanner = false;
    private String scannerType = "none";
    /**
     * Overwritten only when the system property is non-empty and never reset, so a value found
     * once survives later detections, including ones that end in "none".
     */
    private String hardwareScannerModel = "";
    /**
     * Non-empty only when the type is "bluetooth"; injectScannerInfoToWeb shows it in place of
     * Build.MODEL.
     */
    private String externalScannerName = "";

    /**
     * A null value means no receiver is registered; registerScanReceiver and
     * unregisterScanReceiver both rely on this.
     */
    private BroadcastReceiver scanReceiver;
    private InputManager.InputDeviceListener inputDeviceListener;
    /**
     * Non-null from the moment a bind is requested until disconnectMovfastScanner runs, even
     * before onServiceConnected fires. This is what stops duplicate bindings.
     */
    private ServiceConnection movfastServiceConnection;
    private IBinder movfastScannerBinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ВАЖНО: выключаем multi-process WebView ДО создания bridge/WebView.
        disableWebViewMultiprocessIfNeeded();
        // The bridge field used by the injection and dispatch helpers is populated here, so
        // everything that touches bridge must come after this call.
        super.onCreate(savedInstanceState);

        // Включаем remote debugging WebView для отладки через chrome://inspect.
        WebView.setWebContentsDebuggingEnabled(true);

        // Определяем наличие hardware-сканера и тип устройства.
        detectHardwareScanner();

        // Для Zebra TC / MC / EC серий сразу настраиваем DataWedge-профиль.
        if (hasHardwareScanner && "zebra".equals(scannerType)) {
            // The full profile is pushed only on creation; onResume merely switches DataWedge back
            // to the profile built here.
            configureZebraDataWedge();
        }
        // Для Movfast сразу подключаемся к службе сканера по AIDL.
        else if (hasHardwareScanner && "movfast".equals(scannerType)) {
            connectMovfastScanner();
        }

        // Подписываемся на появление/исчезновение USB/BT устройств ввода.
        setupInputDeviceListener();

        // Передаём в WebView информацию об устройстве и сканере.
        setupWebViewInjection();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver has to be registered again on every resume because onPause removes it, so
        // broadcast scans sent while paused are never delivered.
        registerScanReceiver();

        // Повторно определяем сканер при возврате в приложение.
        detectHardwareScanner();
        // Refreshes the page global on every return to the app. Unlike onExternalDevicesChanged,
        // this path fires no 'hardwareScannerChanged' event.
        injectScannerInfoToWeb();

        if (hasHardwareScanner && "zebra".equals(scannerType)) {
            // Повторно переключаем DataWedge на наш профиль.
            sendZebraDataWedgeCommand("com.symbol.datawedge.api.SWITCH_TO_PROFILE", "Revizor");
        } else if (hasHardwareScanner && "movfast".equals(scannerType)) {
            // Does nothing if a connection object already exists. After a failed bind the field
            // was cleared, so this call retries.
            connectMovfastScanner();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scan receiver is not handled here because onPause has already unregistered it.
        disconnectMovfastScanner();
        if (inputDeviceListener != null) {
            try {
                // Errors during teardown are swallowed so that onDestroy always completes.
                InputManager im = (InputManager) getSystemService(Context.INPUT_SERVICE);
                if (im != null) im.unregisterInputDeviceListener(inputDeviceListener);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Отключает multi-process WebView через reflection на WebViewFactory.
     */
    private void disableWebViewMultiprocessIfNeeded() {
        // Both attempts write the same static field. If both fail, the failure is only logged and
        // the WebView keeps its default process mode.
        try {
            Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = webViewFactoryClass.getDeclaredField("sMultiProcessEnabled");
            field.setAccessible(true);
            field.set(null, Boolean.FALSE);
            Log.i(TAG, "Успешно установлен sMultiProcessEnabled = false в WebViewFactory!");
        } catch (Throwable e) {
            Log.w(TAG, "Прямой доступ к WebViewFactory.sMultiProcessEnabled: " + e.getMessage());
            // Снимаем ограничения скрытого API через VMRuntime.setHiddenApiExemptions
            // для этого процесса и повторяем попытку.
            try {
                // forName/getDeclaredMethod вызываются через reflection на самом Class.
                Method forName = Class.class.getDeclaredMethod("forName", String.class);
                // Class's own lookup methods are fetched reflectively, and VMRuntime is then
                // reached through those Method objects instead of direct calls.
                Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
                Class<?> vmRuntimeClass = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
                Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", new Class[]{});
                Method setHiddenApiExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[]{String[].class});
                Object runtime = getRuntime.invoke(null);
                // setHiddenApiExemptions takes signature prefixes. Every class type descriptor
                // starts with 'L', so this one prefix covers all classes for the current process,
                // and the retry below can then reach the field.
                setHiddenApiExemptions.invoke(runtime, (Object) new String[]{"L"});

                Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                Field field = webViewFactoryClass.getDeclaredField("sMultiProcessEnabled");
                field.setAccessible(true);
                field.set(null, Boolean.FALSE);
                Log.i(TAG, "Успешно установлен sMultiProcessEnabled = false в WebViewFactory через VMRuntime exemptions!");
            } catch (Throwable retryError) {
                Log.w(TAG, "Не удалось установить sMultiProcessEnabled через VMRuntime: " + retryError.getMessage());
            }
        }
    }

    private void detectHardwareScanner() {
        // Manufacturer and brand are lowercased for substring checks, while the model is
        // uppercased for prefix checks. A null build field becomes "" and so matches none of the
        // tests.
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase() : "";
        String model = Build.MODEL != null ? Build.MODEL.toUpperCase() : "";

        // getSystemProperty returns "" both for an unset key and for a reflection failure, so both
        // cases leave the previous model in place.
        String scannerModel = getSystemProperty("ro.symbol.scanner.model");
        if (scannerModel != null && !scannerModel.isEmpty()) {
            hardwareScannerModel = scannerModel;
        }

        // Сканер, подключённый через USB/Bluetooth, виден как внешнее устройство ввода.
        String externalName = findExternalScannerName();
        // An external HID scanner takes priority over everything else. A Bluetooth ring paired
        // with a Zebra terminal is therefore reported as "bluetooth", not "zebra".
        if (externalName != null && !externalName.isEmpty()) {
            hasHardwareScanner = true;
            scannerType = "bluetooth";
            externalScannerName = externalName;
            Log.i(TAG, "Обнаружен внешний Bluetooth/USB сканер: " + externalName);
            return;
        }

        // Vendor checks run in this fixed order and the first match wins. For example, a device
        // with model "RT40" and manufacturer "movfast" fails the Zebra and Honeywell tests,
        // matches the Urovo prefix "RT", and never reaches the Movfast branch.
        if (manufacturer.contains("zebra") || manufacturer.contains("symbol")
                || brand.contains("zebra") || brand.contains("symbol")
                || model.startsWith("TC") || model.startsWith("MC")
                || model.startsWith("EC") || model.startsWith("WT")
                || hasPackage("com.symbol.datawedge")) {
            hasHardwareScanner = true;
            scannerType = "zebra";
            externalScannerName = "";
            Log.i(TAG, "Обнаружен аппаратный сканер Zebra ТСД: " + Build.MODEL + " (модуль: " + hardwareScannerModel + ")");
            return;
        }

        // Matched by manufacturer or model prefix only; unlike the Zebra and Movfast branches, no
        // installed package is checked.
        if (manufacturer.contains("honeywell") || model.startsWith("EDA") || model.startsWith("CT")
                || model.startsWith("CK") || model.startsWith("CN")) {
            hasHardwareScanner = true;
            scannerType = "honeywell";
            externalScannerName = "";
            Log.i(TAG, "Обнаружен аппаратный сканер Honeywell ТСД: " + Build.MODEL);
            return;
        }

        if (manufacturer.contains("urovo") || model.startsWith("DT") || model.startsWith("I6")
                || model.startsWith("RT")) {
            hasHardwareScanner = true;
            scannerType = "urovo";
            externalScannerName = "";
            Log.i(TAG, "Обнаружен аппаратный сканер Urovo ТСД: " + Build.MODEL);
            return;
        }

        if (manufacturer.contains("newland") || model.startsWith("NLS")) {
            hasHardwareScanner = true;
            scannerType = "newland";
            externalScannerName = "";
            Log.i(TAG, "Обнаружен сканер Newland: " + Build.MODEL);
            return;
        }


        // Matches the manufacturer or brand, a model prefix or substring, or the presence of
        // either vendor package, each of which is looked up through hasPackage.
        if (manufacturer.contains("movfast") || brand.contains("movfast")
                || model.startsWith("S55") || model.startsWith("MFT") || model.contains("RANGER")
                || hasPackage("com.xcheng.scannere3") || hasPackage("com.xcheng.datawedge")) {
            hasHardwareScanner = true;
            scannerType = "movfast";
            externalScannerName = "";
            Log.i(TAG, "Обнаружен аппаратный сканер Movfast ТСД: " + Build.MODEL);
            return;
        }

        // Matched only by a manufacturer substring, with no model or package checks. All such
        // devices share the single type "generic".
        if (manufacturer.contains("point mobile") || manufacturer.contains("cipherlab")
                || manufacturer.contains("datalogic") || manufacturer.contains("chainway")
                || manufacturer.contains("seuic") || manufacturer.contains("sunmi")
                || manufacturer.contains("idata") || manufacturer.contains("bluebird")
                || manufacturer.contains("m3 mobile") || manufacturer.contains("unitech")
                || manufacturer.contains("casio")) {
            hasHardwareScanner = true;
            scannerType = "generic";
            externalScannerName = "";
            Log.i(TAG, "Обнаружен аппаратный сканер ТСД: " + Build.MANUFACTURER + " " + Build.MODEL);
            return;
        }

        // Clears presence, type and the external name, but keeps hardwareScannerModel.
        hasHardwareScanner = false;
        scannerType = "none";
        externalScannerName = "";
        Log.i(TAG, "Аппаратный сканер не обнаружен, работаем чисто через камеру (" + Build.MANUFACTURER + " " + Build.MODEL + ")");
    }

    /**
     * Walks the input devices in the order getInputDeviceIds returns them and returns the
     * original-case name of the first one that is external and whose lowercased name contains one
     * of the listed substrings. Built-in devices never match, whatever their name. Returns null
     * when nothing matches, when there is no InputManager, or when a call throws.
     */
    private String findExternalScannerName() {
        try {
            InputManager inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
            if (inputManager == null) return null;
            int[] ids = inputManager.getInputDeviceIds();
            for (int id : ids) {
                InputDevice device = inputManager.getInputDevice(id);
                if (device == null) continue;
                String name = device.getName();
                if (name == null || name.isEmpty()) continue;
                String normalized = name.toLowerCase();
                boolean external = device.isExternal();
                boolean looksLikeScanner = normalized.contains("scanner")
                        || normalized.contains("barcode")
                        || normalized.contains("ring")
                        || normalized.contains("newland")
                        || normalized.contains("eyoyo")
                        || normalized.contains("netum")
                        || normalized.contains("tera")
                        || normalized.contains("inateck")
                        || normalized.contains("alacrity")
                        || normalized.contains("symbol")
                        || normalized.contains("bs80")
                        || normalized.contains("wd1")
                        || normalized.contains("wd2")
                        || normalized.contains("wd3");
                if (external && looksLikeScanner) {
                    return name;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Ошибка проверки внешних устройств ввода: " + e.getMessage());
        }
        return null;
    }

    /**
     * With a null handler, the callbacks arrive on the looper of the registering thread, here the
     * main thread. Every add, remove or change event triggers a full re-detection.
     */
    private void setupInputDeviceListener() {
        try {
            InputManager im = (InputManager) getSystemService(Context.INPUT_SERVICE);
            if (im == null) return;
            inputDeviceListener = new InputManager.InputDeviceListener() {
                @Override public void onInputDeviceAdded(int deviceId) { onExternalDevicesChanged(); }
                @Override public void onInputDeviceRemoved(int deviceId) { onExternalDevicesChanged(); }
                @Override public void onInputDeviceChanged(int deviceId) { onExternalDevicesChanged(); }
            };
            im.registerInputDeviceListener(inputDeviceListener, null);
        } catch (Exception e) {
            Log.w(TAG, "Не удалось зарегистрировать InputDeviceListener: " + e.getMessage());
        }
    }

    /**
     * Only presence and type are compared. Swapping one external scanner for another with a
     * different name keeps the type "bluetooth", so neither a re-injection nor an event follows.
     * On a change, the page global is rewritten first and then 'hardwareScannerChanged' is posted,
     * so listeners can read the new values.
     */
    private void onExternalDevicesChanged() {
        boolean oldHas = hasHardwareScanner;
        String oldType = scannerType;
        detectHardwareScanner();
        if (oldHas != hasHardwareScanner || !oldType.equals(scannerType)) {
            injectScannerInfoToWeb();
            if (bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().post(() ->
                        bridge.getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent('hardwareScannerChanged'));", null)
                );
            }
        }
    }

    private void configureZebraDataWedge() {
        try {
            // CREATE_PROFILE is sent first so that the SET_CONFIG below, with CONFIG_MODE
            // "UPDATE", has a profile named "Revizor" to modify.
            sendZebraDataWedgeCommand("com.symbol.datawedge.api.CREATE_PROFILE", "Revizor");

            Bundle profileConfig = new Bundle();
            profileConfig.putString("PROFILE_NAME", "Revizor");
            profileConfig.putString("PROFILE_ENABLED", "true");
            profileConfig.putString("CONFIG_MODE", "UPDATE");

            Bundle appConfig = new Bundle();
            appConfig.putString("PACKAGE_NAME", getPackageName());
            // The "*" entry ties the profile to every activity of this package.
            appConfig.putStringArray("ACTIVITY_LIST", new String[]{"*"});
            profileConfig.putParcelableArray("APP_LIST", new Bundle[]{appConfig});
            ArrayList<Bundle> plugins = new ArrayList<>();

            Bundle barcodePlugin = new Bundle();
            barcodePlugin.putString("PLUGIN_NAME", "BARCODE");
            // Each plugin sets RESET_CONFIG, so its settings come only from the parameters listed
            // here and not from any earlier state.
            barcodePlugin.putString("RESET_CONFIG", "true");
            Bundle barcodeParams = new Bundle();
            barcodeParams.putString("scanner_selection", "auto");
            barcodeParams.putString("scanner_input_enabled", "true");
            barcodePlugin.putBundle("PARAM_LIST", barcodeParams);
            plugins.add(barcodePlugin);

            Bundle intentPlugin = new Bundle();
            intentPlugin.putString("PLUGIN_NAME", "INTENT");
            intentPlugin.putString("RESET_CONFIG", "true");
            Bundle intentParams = new Bundle();
            intentParams.putString("intent_output_enabled", "true");
            // The intent output uses SCAN_INTENT_ACTION, which registerScanReceiver adds to its
            // filter; this is how DataWedge scans reach dispatchHardwareScanToWeb.
            intentParams.putString("intent_action", SCAN_INTENT_ACTION);
            intentParams.putString("intent_delivery", "2");
            intentPlugin.putBundle("PARAM_LIST", intentParams);
            plugins.add(intentPlugin);

            Bundle keystrokePlugin = new Bundle();
            keystrokePlugin.putString("PLUGIN_NAME", "KEYSTROKE");
            keystrokePlugin.putString("RESET_CONFIG", "true");
            Bundle keystrokeParams = new Bundle();
            // Keystroke output is enabled alongside intent output, with the bdf sub-bundle turning
            // on sending of both the data and Enter.
            keystrokeParams.putString("keystroke_output_enabled", "true");
            keystrokeParams.putString("keystroke_action_char", "1");
            Bundle bdfConfig = new Bundle();
            bdfConfig.putString("bdf_enabled", "true");
            bdfConfig.putString("bdf_send_enter", "true");
            bdfConfig.putString("bdf_send_data", "true");
            keystrokeParams.putBundle("bdf_params", bdfConfig);
            keystrokePlugin.putBundle("PARAM_LIST", keystrokeParams);
            plugins.add(keystrokePlugin);

            profileConfig.putParcelableArrayList("PLUGIN_CONFIG", plugins);

            Intent setConfigIntent = new Intent();
            setConfigIntent.setAction(DATAWEDGE_ACTION);
            setConfigIntent.putExtra("com.symbol.datawedge.api.SET_CONFIG", profileConfig);
            // The broadcast is fire-and-forget, so the success log below only means that sending
            // did not throw, not that DataWedge accepted the profile.
            sendBroadcast(setConfigIntent);

            Log.i(TAG, "Профиль DataWedge 'Revizor' успешно сконфигурирован");
        } catch (Exception e) {
            Log.w(TAG, "Ошибка настройки DataWedge: " + e.getMessage());
        }
    }

    /**
     * Sends a one-argument DataWedge command in which the command name is the extra key and the
     * value is its argument. For example, ("…SWITCH_TO_PROFILE", "Revizor") selects the profile
     * built in configureZebraDataWedge.
     */
    private void sendZebraDataWedgeCommand(String command, String value) {
        try {
            Intent intent = new Intent();
            intent.setAction(DATAWEDGE_ACTION);
            intent.putExtra(command, value);
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.w(TAG, "Не удалось отправить команду DataWedge (" + command + "): " + e.getMessage());
        }
    }

    private void registerScanReceiver() {
        // Guards against registering twice if onResume runs again without an onPause in between.
        if (scanReceiver != null) return;

        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                String action = intent.getAction();

                // Bluetooth link events carry no barcode; they only trigger re-detection, because
                // a Bluetooth scanner shows up as an input device.
                if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)
                        || "android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                    onExternalDevicesChanged();
                    return;
                }

                // An action from the filter that carries none of the known extras yields null and
                // is dropped.
                String barcode = extractBarcodeFromIntent(intent);
                if (barcode != null && !barcode.isEmpty()) {
                    dispatchHardwareScanToWeb(barcode.trim());
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_INTENT_ACTION);
        // Zebra DataWedge
        filter.addAction("com.symbol.datawedge.api.RESULT_ACTION");
        // Honeywell fallback
        filter.addAction("com.honeywell.decode.intent.action.SCAN_RESULT");
        filter.addAction("android.intent.ACTION_DECODE_DATA");
        // Newland fallback
        filter.addAction("nlscan.action.SCANNER_RESULT");
        filter.addAction("ACTION_BAR_SCAN");
        // Movfast / Xcheng / generic Android scanners
        filter.addAction("scan.rcv.message");
        filter.addAction("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST");
        filter.addAction("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST_INPUT");
        // Bluetooth/USB scanners appear as HID keyboards, but state changes can be useful.
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        // A filter with extra categories still matches broadcasts that carry none, so adding
        // DEFAULT only widens matching to broadcasts that do carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        try {
            // The export flag exists from TIRAMISU onwards. EXPORTED is used because the scan
            // broadcasts come from other packages, such as DataWedge and vendor scan services.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(scanReceiver, filter);
            }
        } catch (Exception e) {
            Log.w(TAG, "Ошибка регистрации scanReceiver: " + e.getMessage());
        }
    }

    private void unregisterScanReceiver() {
        if (scanReceiver != null) {
            try {
                unregisterReceiver(scanReceiver);
            } catch (Exception ignored) {
            }
            // The field is cleared even if unregistering threw, so the next onResume registers a
            // fresh receiver.
            scanReceiver = null;
        }
    }

    private String extractBarcodeFromIntent(Intent intent) {
        // Keys are checked in a fixed order and the first present key wins. An intent carrying
        // both "barcode" and "data" returns the "barcode" value. If a matched key holds a
        // non-String value, getStringExtra returns null and the later keys are not tried.
        if (intent.hasExtra("com.symbol.datawedge.data_string")) {
            return intent.getStringExtra("com.symbol.datawedge.data_string");
        }
        if (intent.hasExtra("scan_result_one")) {
            return intent.getStringExtra("scan_result_one");
        }
        if (intent.hasExtra("EXTRA_SCAN_RESULT")) {
            return intent.getStringExtra("EXTRA_SCAN_RESULT");
        }
        if (intent.hasExtra("EXTRA_SCAN_DATA")) {
            return intent.getStringExtra("EXTRA_SCAN_DATA");
        }
        if (intent.hasExtra("barcode")) {
            return intent.getStringExtra("barcode");
        }
        if (intent.hasExtra("barcode_string")) {
            return intent.getStringExtra("barcode_string");
        }
        // Movfast/Xcheng: broadcast barcode bytes or plain text.
        if (intent.hasExtra("EXTRA_BARCODE_DECODING_DATA")) {
            // getExtras is non-null here because hasExtra has just succeeded. A byte[] is decoded
            // with the platform default charset, which is UTF-8 on Android. Any other type falls
            // through to the next key.
            Object raw = intent.getExtras().get("EXTRA_BARCODE_DECODING_DATA");
            if (raw instanceof String) return (String) raw;
            if (raw instanceof byte[]) return new String((byte[]) raw);
        }
        if (intent.hasExtra("SCAN_DECODING_DATA")) {
            Object raw = intent.getExtras().get("SCAN_DECODING_DATA");
            if (raw instanceof String) return (String) raw;
            if (raw instanceof byte[]) return new String((byte[]) raw);
        }
        if (intent.hasExtra("data")) {
            return intent.getStringExtra("data");
        }
        if (intent.hasExtra("scannerdata")) {
            return intent.getStringExtra("scannerdata");
        }
        return null;
    }

    /**
     * Builds a single-quoted JavaScript literal. Backslashes are escaped first so the escapes
     * added afterwards are not doubled; for example, a'b becomes 'a\'b'. Posting to the WebView
     * moves the call onto the UI thread, which is needed because the Movfast callback runs on a
     * binder thread.
     */
    private void dispatchHardwareScanToWeb(String barcode) {
        if (bridge == null || bridge.getWebView() == null) return;
        bridge.getWebView().post(() -> {
            String script = "window.dispatchEvent(new CustomEvent('hardwareScan', { detail: { barcode: '" +
                    barcode.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r") + "' } }));";
            bridge.getWebView().evaluateJavascript(script, null);
        });
    }

    private void setupWebViewInjection() {
        if (bridge == null || bridge.getWebView() == null) return;
        // Deferred to the WebView's message queue instead of running synchronously inside
        // onCreate.
        bridge.getWebView().post(this::injectScannerInfoToWeb);
    }

    /**
     * Called directly, without posting, from onResume and onExternalDevicesChanged, both of which
     * run on the main thread. The type is inserted unescaped because it is always one of the fixed
     * constants, while the other strings go through escapeJs. Example output:
     * {"hasScanner":true,"type":"zebra","deviceModel":"TC52",…}.
     */
    private void injectScannerInfoToWeb() {
        if (bridge == null || bridge.getWebView() == null) return;

        String displayModel = externalScannerName.isEmpty()
                ? Build.MODEL
                : externalScannerName;

        String json = "{\"hasScanner\":" + hasHardwareScanner +
                ",\"type\":\"" + scannerType +
                "\",\"deviceModel\":\"" + escapeJs(displayModel) +
                "\",\"manufacturer\":\"" + escapeJs(Build.MANUFACTURER) +
                "\",\"scannerModel\":\"" + escapeJs(hardwareScannerModel) +
                "\",\"externalScannerName\":\"" + escapeJs(externalScannerName) +
                "\"}";
        String script = "window.__REVIZOR_HARDWARE_SCANNER__ = " + json + ";";
        bridge.getWebView().evaluateJavascript(script, null);
    }

    /**
     * Returns "" for null and otherwise escapes backslashes and double quotes for a double-quoted
     * JSON string.
     */
    private String escapeJs(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private boolean hasPackage(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent. Only that
            // exception is caught; any other exception propagates to the caller.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private String getSystemProperty(String key) {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            // SystemProperties.get(String) returns "" for an unset key, and the catch also yields
            // "", so callers only need to check for empty.
            return (String) getMethod.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }


    private void connectMovfastScanner() {
        // Пока привязка жива или ещё ждёт onServiceConnected, вторую не создаём.
        if (movfastServiceConnection != null) {
            return;
        }

        try {
            // Binds by action with an explicit package, and BIND_AUTO_CREATE starts the service if
            // it is not already running. The connection field is assigned before bindService so
            // that the guard above holds while the connection is pending.
            Intent serviceIntent = new Intent("com.xcheng.scannere3.scanservice");
            serviceIntent.setPackage("com.xcheng.scannere3");

            movfastServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    movfastScannerBinder = service;
                    Log.i(TAG, "Служба сканера Movfast подключена по AIDL");
                    // Runs on the main thread. Every transaction inside configureMovfastScanner is
                    // synchronous, so they complete before this callback returns.
                    configureMovfastScanner(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the binder is dropped; the connection object is kept, so onResume will
                    // not rebind while the system may still reconnect on its own.
                    movfastScannerBinder = null;
                    Log.i(TAG, "Служба сканера Movfast отключена");
                }
            };

            // Служба не нашлась: освобождаем привязку, чтобы повторить её при следующем onResume.
            if (!bindService(serviceIntent, movfastServiceConnection, BIND_AUTO_CREATE)) {
                // Unbinds and clears both fields so that the guard in connectMovfastScanner lets
                // the next onResume try again.
                disconnectMovfastScanner();
            }
        } catch (Exception e) {
            Log.w(TAG, "Не удалось подключиться к службе сканера Movfast: " + e.getMessage());
        }
    }

    private void disconnectMovfastScanner() {
        if (movfastServiceConnection != null) {
            try {
                // unbindService is only attempted while the connection field is non-null; any
                // error from it is ignored.
                unbindService(movfastServiceConnection);
            } catch (Exception ignored) {}
            movfastServiceConnection = null;
            movfastScannerBinder = null;
        }
    }

    /**
     * Talks to the scanner service with raw transactions laid out the way AIDL proxies write them:
     * the interface token, then the arguments, then a reply checked with readException. Each
     * setter swallows its own errors, so one rejected code does not stop the others. The callback
     * is registered last, after all settings have been sent.
     */
    private void configureMovfastScanner(IBinder binder) {
        try {
            // Настройки службы сканера через прямые транзакции IScanner.
            setScannerBoolean(binder, 41, true);
            setScannerBoolean(binder, 42, true);
            setScannerBoolean(binder, 40, true);
            setScannerBoolean(binder, 61, false);
            // Передаём имя нашего пакета.
            setScannerString(binder, 58, getPackageName());

            Binder callback = new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                    // Транзакция 1 колбэка несёт строку с результатом сканирования.
                    if (code == 1) {
                        // Throws if the caller's token differs from the callback descriptor, so a
                        // malformed transaction never reaches readString.
                        data.enforceInterface("com.xcheng.scanner.IScannerCallBack");
                        String barcode = data.readString();
                        if (barcode != null && !barcode.isEmpty()) {
                            // This method runs on a binder thread; dispatchHardwareScanToWeb posts
                            // to the WebView, so it is safe to call from here.
                            dispatchHardwareScanToWeb(barcode.trim());
                        }
                        if (reply != null) {
                            reply.writeNoException();
                        }
                        return true;
                    }
                    return super.onTransact(code, data, reply, flags);
                }
            };

            // Attaching an owner with the descriptor makes queryLocalInterface and Binder's
            // descriptor handling report the callback interface.
            callback.attachInterface(new IInterface() {
                @Override public IBinder asBinder() { return callback; }
            }, "com.xcheng.scanner.IScannerCallBack");

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.xcheng.scanner.IScanner");
                data.writeStrongBinder(callback);
                // Транзакция 1 регистрирует колбэк в службе сканера.
                binder.transact(1, data, reply, 0);
                // Rethrows an exception that the service wrote into the reply, which lands in the
                // outer catch and is logged. Both parcels are recycled in the finally block either
                // way.
                reply.readException();
                Log.i(TAG, "Callback сканера Movfast успешно зарегистрирован");
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Exception e) {
            Log.w(TAG, "Ошибка настройки сканера Movfast: " + e.getMessage());
        }
    }

    /**
     * Sends the boolean as int 1 or 0, the encoding AIDL uses for booleans. Any failure, including
     * one reported by the service, is silently dropped.
     */
    private void setScannerBoolean(IBinder binder, int code, boolean value) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.xcheng.scanner.IScanner");
                data.writeInt(value ? 1 : 0);
                binder.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Same transaction layout as setScannerBoolean, but with a single string argument. Failures
     * are silently dropped.
     */
    private void setScannerString(IBinder binder, int code, String value) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.xcheng.scanner.IScanner");
                data.writeString(value);
                binder.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Exception ignored) {}
    }

}
