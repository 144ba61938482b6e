/*
 * Connects the Urovo ScanManager to the BarcodeReader framework. The constructor reads an engine
 * identifier from the scan manager to pick a DeviceCode decoder, restores the saved on/off state
 * and applies it to the hardware, then registers a broadcast receiver. Each decode broadcast
 * becomes a Barcode, typed by that decoder and passed to fire. setEnabled saves the state in the
 * default SharedPreferences, and the symbology methods translate Barcode.BarcodeTypes values into
 * ScanManager Symbology constants.
 */
package rs.core.hw.urovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.device.ScanManager;
import android.device.scanner.configuration.Symbology;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;
import rs.core.hw.BarcodeReader;

public class UrovoBarcode extends BarcodeReader {

    /**
     * Assigned in the constructor before the receiver is registered, so onReceive always finds a
     * decoder.
     */
    private DeviceCode DECODER;

    private BroadcastReceiver UROVO_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While disabled, broadcasts that still arrive are dropped before their extras are
            // read.
            if (!_isOn) {
                return;
            }
            RSCoreLog.d("Sending to core");
            byte[] barcode = intent.getByteArrayExtra("barcode");
            if (barcode == null) {
                return;
            }
            // Clamps the length to the range 0 to the array length: a missing or negative length
            // gives 0, and a length of 20 with a 13-byte array gives 13, so the String constructor
            // below cannot index past the array.
            int barCodelen = Math.min(Math.max(intent.getIntExtra("length", 0), 0), barcode.length);
            // A missing type extra yields 0; the byte is sign-extended when passed to getCode, so
            // raw values above 127 arrive negative.
            byte type = intent.getByteExtra("barcodeType", (byte) 0);
            // Decodes the bytes with the platform default charset.
            String str = new String(barcode, 0, barCodelen);
            // An empty result, for example from a zero length, fires nothing.
            if (!str.isEmpty()) {
                UrovoBarcode.this.fire(new Barcode(DECODER.getCode(type), str));
            }
        }
    };

    /**
     * Created during field initialisation, which runs before the constructor body, so
     * getEngineModule and setEnabled can use it there.
     */
    private ScanManager _scaner = new ScanManager();
    private SharedPreferences _sp;
    /**
     * Mirrors the saved preference; when false, the receiver ignores broadcasts.
     */
    private boolean _isOn;

    /**
     * Returns false for null and for types with no Symbology case, such as gs1Stacked, ean13_2of5
     * and unknown; for every other type the scan manager gives the answer.
     */
    public boolean isSymbologyEnabled(Barcode.BarcodeTypes type) {

        if (type == null)
            return false;

        if (_scaner == null)
            return false;

        switch (type) {
            case code39:
                return _scaner.isSymbologyEnabled(Symbology.CODE39);
            case code93:
                return _scaner.isSymbologyEnabled(Symbology.CODE93);
            case code128:
                return _scaner.isSymbologyEnabled(Symbology.CODE128);
            case ean8:
                return _scaner.isSymbologyEnabled(Symbology.EAN8);
            case ean13:
                return _scaner.isSymbologyEnabled(Symbology.EAN13);
            case interleaved2of5:
                return _scaner.isSymbologyEnabled(Symbology.INTERLEAVED25);
            case msi:
                return _scaner.isSymbologyEnabled(Symbology.MSI);
            case pdf417:
                return _scaner.isSymbologyEnabled(Symbology.PDF417);
            case upca:
                return _scaner.isSymbologyEnabled(Symbology.UPCA);
            case upce:
                return _scaner.isSymbologyEnabled(Symbology.UPCE);
            case datamatrix:
                return _scaner.isSymbologyEnabled(Symbology.DATAMATRIX);
            case qr:
                return _scaner.isSymbologyEnabled(Symbology.QRCODE);
            case gs128:
                return _scaner.isSymbologyEnabled(Symbology.GS1_128);
            case gs1Expanded:
                return _scaner.isSymbologyEnabled(Symbology.GS1_EXP);
            case gs1Limited:
                return _scaner.isSymbologyEnabled(Symbology.GS1_LIMIT);
            case azcode:
                return _scaner.isSymbologyEnabled(Symbology.AZTEC);
            case micropdf417:
                return _scaner.isSymbologyEnabled(Symbology.MICROPDF417);
            case maxicode:
                return _scaner.isSymbologyEnabled(Symbology.MAXICODE);
        }

        return false;
    }

    /**
     * Silently ignores null and the same unmapped types that isSymbologyEnabled reports as false,
     * so enabling gs1Stacked has no effect.
     */
    public void setSymbologyEnabled(Barcode.BarcodeTypes type, boolean value) {

        if (type == null)
            return;

        if (_scaner == null)
            return;

        switch (type) {
            case code39:
                _scaner.enableSymbology(Symbology.CODE39, value);
                break;
            case code93:
                _scaner.enableSymbology(Symbology.CODE93, value);
                break;
            case code128:
                _scaner.enableSymbology(Symbology.CODE128, value);
                break;
            case ean8:
                _scaner.enableSymbology(Symbology.EAN8, value);
                break;
            case ean13:
                _scaner.enableSymbology(Symbology.EAN13, value);
                break;
            case interleaved2of5:
                _scaner.enableSymbology(Symbology.INTERLEAVED25, value);
                break;
            case msi:
                _scaner.enableSymbology(Symbology.MSI, value);
                break;
            case pdf417:
                _scaner.enableSymbology(Symbology.PDF417, value);
                break;
            case upca:
                _scaner.enableSymbology(Symbology.UPCA, value);
                break;
            case upce:
                _scaner.enableSymbology(Symbology.UPCE, value);
                break;
            case datamatrix:
                _scaner.enableSymbology(Symbology.DATAMATRIX, value);
                break;
            case qr:
                _scaner.enableSymbology(Symbology.QRCODE, value);
                break;
            case gs1Expanded:
                _scaner.enableSymbology(Symbology.GS1_EXP, value);
                break;
            case gs1Limited:
                _scaner.enableSymbology(Symbology.GS1_LIMIT, value);
                break;
            case azcode:
                _scaner.enableSymbology(Symbology.AZTEC, value);
                break;
            case gs128:
                _scaner.enableSymbology(Symbology.GS1_128, value);
                break;
            case maxicode:
                _scaner.enableSymbology(Symbology.MAXICODE, value);
                break;
            case micropdf417:
                _scaner.enableSymbology(Symbology.MICROPDF417, value);
                break;
        }
    }

    /**
     * The order matters: the decoder is chosen first, then the saved state is read and applied,
     * and the receiver is registered last.
     */
    public UrovoBarcode(Context context) {
        super(context);
        getEngineModule();
        _sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is the runtime class name plus ".ON", for example
        // rs.core.hw.urovo.UrovoBarcode.ON; with no stored value, the scanner starts on.
        _isOn = _sp.getBoolean(getClass().getName() + ".ON", true);
        // Pushes the restored state to the hardware and writes the same value back to preferences.
        this.setEnabled(_isOn);
        RSCoreLog.d("Urovo scaner initialized state is " + _isOn);
        // Done last, so any broadcast arrives after DECODER and _isOn are set.
        context.registerReceiver(UROVO_RECEIVER, new IntentFilter("android.intent.ACTION_DECODE_DATA"));
    }

    private void getEngineModule() {
        // The value read here is the key passed to DeviceCode.getDecoder; values not registered
        // there give UnknownType, whose lookups all return unknown.
        DECODER = DeviceCode.getDecoder(_scaner.getOutputParameter(7));
    }

    @Override
    public boolean isEnabled() {
        return this._isOn;
    }

    @Override
    public void setEnabled(boolean on) {

        // Below KITKAT, enabling opens the scanner and unlocks the trigger, and disabling stops
        // any decode before closing the scanner and locking the trigger; from KITKAT on, only the
        // trigger lock changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (on) {
                _scaner.openScanner();
                _scaner.unlockTrigger();
                _scaner.switchOutputMode(0);
            } else {
                _scaner.stopDecode();
                _scaner.closeScanner();
                _scaner.lockTrigger();
            }
        } else {
            if (on) {
                _scaner.unlockTrigger();
            } else {
                _scaner.lockTrigger();
            }
        }

        // Reads back the scanner state and the trigger-lock state for the log only.
        Log.d("RSCore", "Requerst " + on + " Scaner " + _scaner.getScannerState() + " button " + _scaner.getTriggerLockState());

        this._isOn = on;
        // commit writes synchronously, so the saved state is on disk when this method returns.
        _sp.edit().putBoolean(getClass().getName() + ".ON", _isOn).commit();
    }

    @Override
    public void startScan() {

    }

    @Override
    public void stopScan() {

    }

    @Override
    public String id() {
        return "Urovo";
    }

    @Override
    public void showSettings() {
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when the stored context is
        // not an Activity.
        _context.startActivity(new Intent("android.intent.action.SCANNER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public boolean isAvailable() {
        // Reports true without querying the scan manager.
        return true;
    }
}
