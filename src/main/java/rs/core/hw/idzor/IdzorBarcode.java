/*
 * Drives an Idzor scanner through broadcast intents: startScan sends a start-decode broadcast, and
 * a receiver registered in the constructor listens for scan-result broadcasts, turns the type name
 * into a numeric id through typeMap, maps that id to a Barcode type and passes the result to
 * fire(). An on/off flag is kept in shared preferences under a class-name key.
 */
package rs.core.hw.idzor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;
import rs.core.hw.BarcodeReader;
import rs.core.hw.urovo.DeviceCode;

public class IdzorBarcode extends BarcodeReader {
    /**
     * Action and extra names must match the broadcasts exchanged with the scanner side exactly, or
     * no result is received.
     */
    public static final String ACTION_START_DECODE = "com.mobilead.tools.action.scan_start";
    public static final String SCAN_RESULT_BROADCAST = "com.mobilead.tools.action.scan_result";
    public static final String EXTRA_BARCODE_STRING = "decode_rslt";
    public static final String EXTRA_BARCODE_TYPE = "decode_type";

    private Context _ctx;
    private boolean _isOn;
    private SharedPreferences _sp;

    // Maps scanner type ids to the type names sent with the scan result
    private static HashMap<Integer, String> typeMap = new HashMap<>();

    public IdzorBarcode(Context context) {
        super(context);
        _ctx = context;

        // Fills the static map on every construction; put replaces existing keys, so repeated
        // instances leave the same nine entries.
        inflateBarcodeType();

        _sp = PreferenceManager.getDefaultSharedPreferences(context);
        _isOn = _sp.getBoolean(this.getClass().getName() + ".ON", true);
        setEnabled(_isOn);
        RSCoreLog.d("IDZOR scaner initialized state is " + _isOn);
        // The receiver field is initialized before the constructor body runs, so it is non-null
        // here; results are delivered on the main thread by default.
        context.registerReceiver(DecodeWedgeReceiver, new IntentFilter(SCAN_RESULT_BROADCAST));
    }

    private static void inflateBarcodeType() {
        typeMap.put(0, "Code 128");
        typeMap.put(1, "Data Matrix");
        typeMap.put(2, "EAN-8");
        typeMap.put(3, "EAN-13");
        typeMap.put(4, "QR Code");
        typeMap.put(5, "UPC-A");
        typeMap.put(6, "UPC-E");
        typeMap.put(7, "PDF417");
        typeMap.put(8, "GS1 DataBar Omni/Truncated");
    }

    @Override
    public String id() {
        return "Idzor";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return _isOn;
    }

    @Override
    public void setEnabled(boolean value) {
        _isOn = value;
        _sp.edit().putBoolean(this.getClass().getName() + ".ON", value).commit();
    }

    @Override
    public boolean isSymbologyEnabled(Barcode.BarcodeTypes types) {
        return false;
    }

    @Override
    public void setSymbologyEnabled(Barcode.BarcodeTypes types, boolean value) {

    }

    @Override
    public void startScan() {
        // Only requests a scan; the decoded data arrives later through DecodeWedgeReceiver, not as
        // a return value.
        _ctx.sendBroadcast(new Intent(ACTION_START_DECODE));
    }

    @Override
    public void stopScan() {

    }

    private BroadcastReceiver DecodeWedgeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            RSCoreLog.d("BARCODE_ACTION: " + intent.getAction());
            if ( intent.getAction().equals( IdzorBarcode.SCAN_RESULT_BROADCAST ) ) {
                String barcodeStr = intent.getStringExtra( IdzorBarcode.EXTRA_BARCODE_STRING );
                String barcodeType = intent.getStringExtra( IdzorBarcode.EXTRA_BARCODE_TYPE );
                // Stays -1 when the type name is not in typeMap; for example "EAN-13" matches key
                // 3, while an unlisted name keeps -1.
                int code = -1;
                // Linear search of the map by value, since the map is keyed by id rather than by
                // name.
                for (Map.Entry<Integer, String> entry : typeMap.entrySet()) {
                    if (barcodeType.equals(entry.getValue()))
                        code = entry.getKey();
                }
                fire(new Barcode(DeviceCode.getDecoder(99).getCode(code), barcodeStr));
            }
        }
    };

    @Override
    public void showSettings() {

    }
}
