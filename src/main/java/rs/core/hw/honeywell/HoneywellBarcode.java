/*
 * Adapts the Honeywell AIDC scanner to the app's BarcodeReader: the constructor restores the
 * on/off flag from shared preferences and asynchronously creates, configures and claims the
 * hardware reader, then registers this object for barcode and trigger events. Trigger presses
 * drive aiming, lighting and decoding directly, and each decoded barcode becomes a Barcode with a
 * mapped type handed to fire(). reader stays null until the AidcManager callback runs, which
 * isAvailable checks for.
 */
package rs.core.hw.honeywell;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.InvalidScannerNameException;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;
import rs.core.hw.BarcodeReader;
import rs.core.hw.urovo.DeviceCode;

public class HoneywellBarcode extends BarcodeReader implements com.honeywell.aidc.BarcodeReader.BarcodeListener, com.honeywell.aidc.BarcodeReader.TriggerListener {

    private Context _ctx;
    private boolean _isOn;
    private AidcManager manager;
    private com.honeywell.aidc.BarcodeReader reader;
    private boolean triggerState = false;

    private SharedPreferences _sp;

    public HoneywellBarcode(Context context) {
        super(context);
        _ctx = context;
        _sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference key is built from the runtime class name, so a subclass keeps its own
        // flag; the default is on.
        _isOn = _sp.getBoolean(this.getClass().getName() + ".ON", true);

        // Writes the loaded value straight back, which also persists the default on first run.
        setEnabled(_isOn);

        // Creation finishes asynchronously, so the constructor returns before reader exists; all
        // configuration happens inside the callback.
        AidcManager.create(_ctx, new AidcManager.CreatedCallback() {
            @Override
            public void onCreated(AidcManager aidcManager) {
                manager = aidcManager;

                try {
                    reader = manager.createBarcodeReader();
                }
                catch (InvalidScannerNameException e) {
                    e.printStackTrace();
                }

                try {
                    // set the properties

                    reader.setProperty("DEC_CODE39_ENABLED", false);
                    reader.setProperty("DEC_DATAMATRIX_ENABLED", true);
                    reader.setProperty("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
                    reader.setProperty("DEC_UPCA_CHECK_DIGIT_TRANSMIT", true);
                    // Client trigger control hands trigger presses to the app, which is why
                    // onTriggerEvent switches aim, light and decode itself.
                    reader.setProperty("TRIG_CONTROL_MODE", "clientControl");
                } catch (UnsupportedPropertyException e) {
                    RSCoreLog.e("Failed to apply properties");
                }

                try {
                    reader.claim();
                } catch (ScannerUnavailableException e) {
                    e.printStackTrace();
                }

                // This object implements both listener interfaces, so barcode results and trigger
                // changes come back to onBarcodeEvent and onTriggerEvent.
                reader.addBarcodeListener(HoneywellBarcode.this);
                reader.addTriggerListener(HoneywellBarcode.this);
            }
        });

        RSCoreLog.d("Honeywell scanner initialized state is " + _isOn);
    }

    @Override
    public String id() {
        return "Honeywell";
    }

    @Override
    public boolean isAvailable() {
        // Re-claims the scanner on every call once it exists and reports available whether or not
        // the claim succeeded.
        if (reader != null) {
            try {
                reader.claim();
            } catch (Exception exc) {
                RSCoreLog.e(exc.getMessage());
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled() {
        return _isOn;
    }

    @Override
    public void setEnabled(boolean value) {
        _isOn = value;
        // commit writes synchronously, so the flag is stored before this returns.
        _sp.edit().putBoolean(this.getClass().getName() + ".ON", value).commit();
    }

    @Override
    public boolean isSymbologyEnabled(Barcode.BarcodeTypes types) {
        return false;
    }

    @Override
    public void setSymbologyEnabled(Barcode.BarcodeTypes types, boolean value) {

    }

    /**
     * No-op: scanning here starts from the hardware trigger through onTriggerEvent.
     */
    @Override
    public void startScan() {
    }

    @Override
    public void stopScan() {
    }

    @Override
    public void onBarcodeEvent(final BarcodeReadEvent barcodeReadEvent) {
        // The Honeywell code id string is reduced to its hashCode and looked up through decoder 8
        // to get the Barcode type.
        fire(new Barcode(DeviceCode.getDecoder(8).getCode(barcodeReadEvent.getCodeId().hashCode()), barcodeReadEvent.getBarcodeData()));
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
        RSCoreLog.e("Failure send barcode");
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
        try {
            // The same trigger state goes to all three calls, so a press turns aim, light and
            // decode on together and release turns them off.
            reader.aim(triggerStateChangeEvent.getState());
            reader.light(triggerStateChangeEvent.getState());
            reader.decode(triggerStateChangeEvent.getState());
        } catch (ScannerNotClaimedException e) {
            e.printStackTrace();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showSettings() {

    }
}
