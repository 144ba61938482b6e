/*
 * Connects the app to a Zebra DataWedge scanner through broadcast intents. On first construction
 * it sends a DataWedge profile that routes scans from all activities of this package to an intent
 * with SCAN_ACTION, and records in the default shared preferences that this was done. Every
 * construction then restores and rebroadcasts the saved on/off state and registers the receiver.
 * Each scan intent becomes a Barcode, with its type looked up in typeMap, and is passed to fire.
 * Preference keys are prefixed with the runtime class name, so a subclass keeps its own flags.
 */
package rs.core.hw.zebra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.HashMap;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;
import rs.core.hw.BarcodeReader;

public class ZebraBarcode extends BarcodeReader
{
    /**
     * Must stay equal to the intent_action that createProfile writes into the profile; otherwise
     * scans are delivered under another action and onReceive ignores them.
     */
    private final static String SCAN_ACTION = "com.dwbasicintent1.ACTION";
    private final static String SWITCH_SCANNER = "com.symbol.datawedge.api.SWITCH_SCANNER";

    private final static String BARCODE_STR_EXTRA = "com.symbol.datawedge.data_string";
    private final static String BARCODE_SOURCE_EXTRA = "com.symbol.datawedge.source";
    private final static String BARCODE_TYPE_EXTRA = "com.symbol.datawedge.label_type";

    private final static String ACTION_RESULT = "com.symbol.datawedge.api.RESULT_ACTION";
    private final static String ACTION_DATAWEDGE = "com.symbol.datawedge.api.ACTION";

    // Maps DataWedge label types to the barcode types they name
    private static HashMap<String, Barcode.BarcodeTypes> typeMap = new HashMap<>();
    static
    {
        // A label type missing from this map makes get return null, so the Barcode is built with a
        // null type; UPCE0 and UPCE1 both collapse to upce.
        typeMap.put("LABEL-TYPE-CODE39", Barcode.BarcodeTypes.code39);
        typeMap.put("LABEL-TYPE-CODE93", Barcode.BarcodeTypes.code93);
        typeMap.put("LABEL-TYPE-CODE128", Barcode.BarcodeTypes.code128);
        typeMap.put("LABEL-TYPE-EAN8", Barcode.BarcodeTypes.ean8);
        typeMap.put("LABEL-TYPE-EAN13", Barcode.BarcodeTypes.ean13);
        typeMap.put("LABEL-TYPE-I2OF5", Barcode.BarcodeTypes.interleaved2of5);
        typeMap.put("LABEL-TYPE-MSI", Barcode.BarcodeTypes.msi);
        typeMap.put("LABEL-TYPE-UPCA", Barcode.BarcodeTypes.upca);
        typeMap.put("LABEL-TYPE-UPCE0", Barcode.BarcodeTypes.upce);
        typeMap.put("LABEL-TYPE-UPCE1", Barcode.BarcodeTypes.upce);
        typeMap.put("LABEL-TYPE-PDF417", Barcode.BarcodeTypes.pdf417);
        typeMap.put("LABEL-TYPE-MICROPDF", Barcode.BarcodeTypes.micropdf417);
        typeMap.put("LABEL-TYPE-DATAMATRIX", Barcode.BarcodeTypes.datamatrix);
        typeMap.put("LABEL-TYPE-QRCODE", Barcode.BarcodeTypes.qr);
        typeMap.put("LABEL-TYPE-MAXICODE", Barcode.BarcodeTypes.maxicode);
        typeMap.put("LABEL-TYPE-AZTEC", Barcode.BarcodeTypes.azcode);
        typeMap.put("LABEL-TYPE-EAN128", Barcode.BarcodeTypes.gs128);
        typeMap.put("LABEL-TYPE-GS1-DATABAR", Barcode.BarcodeTypes.gs1Stacked);
        typeMap.put("LABEL-TYPE-GS1-DATABAR-LIM", Barcode.BarcodeTypes.gs1Limited);
        typeMap.put("LABEL-TYPE-GS1-DATABAR-EXP", Barcode.BarcodeTypes.gs1Expanded);
    }

    private BroadcastReceiver DecodeWedgeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only SCAN_ACTION intents produce a barcode; the result, API and other actions in the
            // filter reach this method and fall through.
            if (intent.getAction().equals(SCAN_ACTION))
            {
                String source = intent.getStringExtra(BARCODE_SOURCE_EXTRA);
                String barcode = intent.getStringExtra(BARCODE_STR_EXTRA);
                String type = intent.getStringExtra(BARCODE_TYPE_EXTRA);
                RSCoreLog.d("TYPE: " + type);
                RSCoreLog.e("DATA: " + barcode);

                // For example, an intent with label type LABEL-TYPE-EAN13 yields a Barcode of type
                // ean13 that carries the data string exactly as DataWedge sent it.
                fire(new Barcode(typeMap.get(type), barcode));
            }
        }
    };
    private boolean _isOn;
    private Context _ctx;
    private SharedPreferences _sp;

    public ZebraBarcode(Context ctx)
    {
        super(ctx);
        _ctx = ctx;
        _sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The scanner defaults to on when no state has been saved yet.
        _isOn = _sp.getBoolean(getClass().getName() + ".ON", true);
        // The SAVED flag makes profile creation a one-time step until preferences are cleared;
        // commit writes synchronously, so the flag is stored before the constructor goes on.
        if (!_sp.contains(getClass().getName() + ".SAVED"))
        {
            createProfile();
            _sp.edit().putBoolean(getClass().getName() + ".SAVED", true).commit();
        }
        // Rebroadcasts the stored state on every construction, because the enable flag lives in
        // DataWedge rather than in this object.
        setEnabled(_isOn);
        RSCoreLog.d("Zebra scaner initialized state is " + _isOn);
        registerReceivers();
    }

    private void registerReceivers()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_RESULT);
        intentFilter.addAction(ACTION_DATAWEDGE);
        intentFilter.addAction(SCAN_ACTION);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilter.addAction("com.zebra.datacapture1.ACTION");
        intentFilter.addAction("com.zebra.datacapture1.service.ACTION");
        _ctx.registerReceiver(DecodeWedgeReceiver, intentFilter);
    }

    @Override
    public boolean isEnabled()
    {
        return _isOn;
    }

    @Override
    public void setEnabled(boolean isEnabled)
    {
        // Both branches send the same ENABLE_DATAWEDGE extra and differ only in its boolean. The
        // broadcast goes out before the local flag and the preference are updated, and commit
        // persists the state synchronously.
        Intent i = new Intent();
        if (isEnabled)
        {
            // Информация о включении сканера для DataWedge
            i.setAction(ACTION_DATAWEDGE);
            i.putExtra("com.symbol.datawedge.api.ENABLE_DATAWEDGE", true);
        }
        else
        {
            // Информация об отключении сканера для DataWedge
            i.setAction(ACTION_DATAWEDGE);
            i.putExtra("com.symbol.datawedge.api.ENABLE_DATAWEDGE", false);
        }
        _ctx.sendBroadcast(i);
        _isOn = isEnabled;
        _sp.edit().putBoolean(getClass().getName() + ".ON", isEnabled).commit();
    }

    private void createProfile()
    {
        // Builds the nested SET_CONFIG bundle: the profile holds PLUGIN_CONFIG, which is the
        // INTENT plugin with its PARAM_LIST, plus an APP_LIST that binds this package to the
        // profile.
        Bundle profileConfig = new Bundle();

        // PLUGIN CONFIG Parameters
        Bundle PluginConfig = new Bundle();
        Bundle paramList = new Bundle();
        Bundle appConfig = new Bundle();

        // APP_LIST Parameters
        appConfig.putString("PACKAGE_NAME", _ctx.getPackageName());
        // The wildcard activity list associates every activity of this package with the profile.
        appConfig.putStringArray("ACTIVITY_LIST", new String[]
                {"*"});

        // PARAM_LIST Parameters
        paramList.putString("intent_output_enabled", "true");
        paramList.putString("intent_action", SCAN_ACTION);
        paramList.putInt("intent_delivery", 2);

        // Main PLUGIN_CONFIG bundle parameters
        PluginConfig.putString("PLUGIN_NAME", "INTENT");
        PluginConfig.putString("RESET_CONFIG", "false");
        PluginConfig.putBundle("PARAM_LIST", paramList);

        profileConfig.putBundle("PLUGIN_CONFIG", PluginConfig);
        profileConfig.putString("PROFILE_NAME", "RSCore");
        profileConfig.putString("PROFILE_ENABLED", "true");
        profileConfig.putParcelableArray("APP_LIST", new Bundle[]
                {appConfig});
        // CONFIG_MODE asks DataWedge to create the profile only when one with this name does not
        // exist yet.
        profileConfig.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

        Intent i = new Intent();
        i.setAction(ACTION_DATAWEDGE);
        i.putExtra("com.symbol.datawedge.api.SET_CONFIG", profileConfig);
        // SEND_RESULT asks DataWedge for a result broadcast; the filter registers RESULT_ACTION,
        // but onReceive does not read it.
        i.putExtra("SEND_RESULT", "true");
        i.putExtra("COMMAND_IDENTIFIER", "INTENT_API");

        // Включить профиль для DataWedge
        i.putExtra("com.symbol.datawedge.api.SWITCH_TO_PROFILE", "RSCore");
        RSCoreLog.i("Create profile");
        _ctx.sendBroadcast(i);
    }

    @Override
    public boolean isAvailable()
    {
        // Reports available unconditionally; nothing here checks that DataWedge is present.
        return true;
    }

    @Override
    public void startScan()
    {

    }

    @Override
    public void stopScan()
    {
    }

    @Override
    public boolean isSymbologyEnabled(Barcode.BarcodeTypes s)
    {
        // Returns false for every symbology, whatever the DataWedge profile has enabled.
        return false;
    }

    @Override
    public void setSymbologyEnabled(Barcode.BarcodeTypes s, boolean isEnabled)
    {

    }

    @Override
    public void showSettings()
    {

    }

    @Override
    public String id()
    {
        // Fixed identifier for this reader implementation.
        return "Zebra";
    }
}
