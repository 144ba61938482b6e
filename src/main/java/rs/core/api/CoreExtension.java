/*
 * Base class for loadable extensions. A subclass sets NAME, DESCRIPTION and VERSION, and the host
 * calls initialize and deinitialize, which wrap the onLoad and onUnload hooks. Construction
 * registers the instance with the Application singleton and captures the current resource
 * container, a main-thread handler and the device driver. Settings live in a lazily built Config
 * list, saved as one JSON string in default SharedPreferences under NAME. showSettings builds an
 * editing dialog from that list, and Config.store saves it and fires onParamsChanged. The
 * remaining members are thin helpers over the Application singleton for broadcasts, notifications,
 * sounds, files, scheduling and device event handlers.
 */
package rs.core.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import melvavik.annotations.JSONField;
import melvavik.json.JObject;
import melvavik.json.JSONArray;
import melvavik.json.JSONObject;
import melvavik.utils.SimpleTaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rs.core.Application;
import rs.core.R;
import rs.core.io.FtpFile;
import rs.core.io.LocalFile;
import rs.core.io.SambaFile;
import rs.core.ui.KeyDialog;
import rs.core.utils.OneCSerializer;

public abstract class CoreExtension 
{
    /**
     * Compared with the Version field of an imported settings file in Config.fromFile; a file with
     * a higher version is rejected.
     */
    public int VERSION;
    public String DESCRIPTION;
    /**
     * Key for saved settings, title of notifications and source of the hash code. It must be set
     * before PARAMS() is first called, because the Config constructor reads preferences under it.
     */
    public String NAME;
    /**
     * Timestamps of the last accepted beep and vibration. They are static, so all extensions share
     * them.
     */
    private static long _lastBeep;
    private static long _lastBzz;  
    private boolean _initialized;
    /**
     * Resource container captured at construction. deinitialize closes and clears it, after which
     * resources() returns null.
     */
    private Application.ScriptContainer _container; 
    private Config _config;
    private Context _context;
    private Handler _handler;
    /**
     * One-shot result, held until the next getResultIntent call.
     */
    private Intent _result;   
    /**
     * Cached after the first getIcon call.
     */
    private Bitmap _icon;
    /**
     * One broadcast adapter per action string, so registering a second receiver for the same
     * action replaces the first.
     */
    private Map<String, RSMessageHelper> MESSAGE_HELPERS = new HashMap<String, RSMessageHelper>();    
    /**
     * Request codes for notification PendingIntents. The counter is incremented per notification,
     * so each one gets its own PendingIntent instead of reusing one with the same code and intent.
     */
    private static AtomicInteger REQUEST_ID = new AtomicInteger(600);
    /**
     * Single stateless listener shared by every MediaPlayer that playSound creates.
     */
    private static MPListener MPLISTENER = new MPListener();
    /**
     * Resolved from the Application singleton when the instance is constructed.
     */
    public final Application.CoreDriver DEVICE = Application.getInstance().driver();

    /**
     * Hooks for subclasses. onLoad and onUnload run inside initialize and deinitialize,
     * onParamsChanged is handed to SimpleTaskExecutor by Config.store, and hasSettings decides
     * whether notifications open the settings screen.
     */
    public void onLoad() { };
    public void onUnload() { };
    public void onParamsChanged() { };
    public void handleIntent(Bundle intent) { };      
    public boolean hasSettings() { return false; };  
    
    /**
     * Must run while the Application's current container belongs to this extension, because that
     * container is captured here; the instance is also recorded as the loaded extension. The
     * handler is bound to the main looper, so tasks posted through scheduleTask run on the main
     * thread.
     */
    public CoreExtension()
    {
        _context = new ExtensionContext(Application.getInstance());
        Application.getInstance().setLoadedExtension(this);
        _container = Application.getInstance().getCurrentContainer();
        _handler = new Handler(Application.getInstance().getMainLooper());
    }
    
    /**
     * Builds a helper broadcast. The class extra falls back to a fixed package when appName is
     * null. A String data value is passed through unchanged, and any other object is serialized
     * with OneCSerializer.store.
     */
    public void notify1C(String type1C, String strNotify, String appName, Object data)
    {
        Intent i = new Intent("rs.core.helper");
        
        i.putExtra("class", null == appName ? "com.e1c.mobile" : appName);
        i.putExtra("text", type1C);
        
        if(data instanceof String) 
        {
            i.putExtra("data", data.toString());            
        }
        else 
        {
            i.putExtra("data", OneCSerializer.store(data));
        }
        i.putExtra("base", strNotify);
        
        Application.getInstance().sendBroadcast(i);
    }
    
    /**
     * Unload failures are logged and swallowed, and the container is closed either way. If
     * onUnload throws, _initialized stays true, because the assignment comes after the call.
     */
    public void deinitialize() 
    {
        try
        {                           
            onUnload();
            _initialized = false;
            RSCoreLog.i("Extension " + NAME + " unloaded");
        }
        catch (Throwable e){
            RSCoreLog.e("Error while unloading " + NAME, e);
        }
        if(null != _container) _container.close();
        _container = null;
    }
    
    /**
     * _initialized becomes true only when onLoad returns normally. Exceptions are logged and not
     * rethrown, so callers must check isInitialized to learn the outcome.
     */
    public void initialize() 
    {
        try
        {
            onLoad();
            _initialized = true;
            RSCoreLog.i("Extension " + NAME + " loaded");
        }
        catch (Throwable e){
            RSCoreLog.e("Error while loading " + NAME, e);
        }
    }

    /**
     * The hash depends only on NAME, so NAME must be non-null when this is called.
     */
    @Override
    public int hashCode()
    {
        return NAME.hashCode();
    }

    public boolean isInitialized()
    {
        return _initialized;
    }
    
    /**
     * Allows one beep per 250 ms across all extensions: calls at 1000 and 1100 ms play once, and a
     * call at 1300 ms plays again. Being static and synchronized makes the check-and-set atomic.
     */
    public static synchronized void beep()
    {
        if(System.currentTimeMillis() - _lastBeep < 250) return;
        _lastBeep = System.currentTimeMillis();
        Application.getInstance().beep();
    }
    
    /**
     * Same 250 ms throttle as beep, on its own timestamp; a dropped call ignores its duration.
     */
    public static synchronized void bzz(long ms)
    {
        if(System.currentTimeMillis() - _lastBzz < 250) return;
        _lastBzz = System.currentTimeMillis();
        Application.getInstance().vibrate(ms);
    }
    
    /**
     * Fixed 70 ms vibration, passed through the throttled bzz.
     */
    public static void shortBzz()
    {
        bzz(70);
    }
    
    public JSONObject createReply()
    {
        return new JSONObject();
    }   

    public Application.ScriptContainer resources()
    {
        return _container;
    }

    /**
     * Returns true once asynchronous preparation has started, not when playback succeeds.
     * MPLISTENER starts the player when it is prepared and releases it on completion or error. The
     * player is released here only if setDataSource throws IOException.
     */
    public boolean playSound(String resource)
    {
        if(resource == null) return false;
        MediaPlayer p = new MediaPlayer();
        p.setOnPreparedListener(MPLISTENER);
        p.setOnCompletionListener(MPLISTENER);
        p.setOnErrorListener(MPLISTENER);
        
        try
        {
            p.setDataSource(resource);
            p.prepareAsync();
            return true;            
        }
        catch (IOException e)
        {
            p.release();
            return false;
        }
        
    }
 
    /**
     * Unregisters any helper already bound to this action, then wraps the receiver in a new
     * helper, so only the latest receiver for an action stays registered.
     */
    public void registerMessageReceiver(RSMessageReceiver receiver, String action)
    {
        // Remove old helper
        RSMessageHelper helper = MESSAGE_HELPERS.get(action);
        if(helper != null)
        {
            Application.getInstance().unregisterReceiver(helper);
        }
        
        helper = new RSMessageHelper(receiver);
        MESSAGE_HELPERS.put(action, helper);
        Application.getInstance().registerReceiver(helper, new IntentFilter(action));        
    }

    /**
     * Removes every helper that wraps this receiver, compared by identity, across all actions.
     * Errors from unregistering are ignored, so the map entry is still removed. The iterator's
     * remove keeps the map from concurrent modification during the loop.
     */
    public void unregisterMessageReceiver(RSMessageReceiver receiver)
    {
        Iterator<RSMessageHelper> it = MESSAGE_HELPERS.values().iterator();
        while(it.hasNext()){
            RSMessageHelper helper = it.next();
            if(helper._rcvr == receiver){
                try
                {
                    Application.getInstance().unregisterReceiver(helper);
                }
                catch (Throwable t){ }

                it.remove();
            }
        }
    }
    
    public Intent newIntent()
    {
        return new Intent();
    }

    public Intent newIntent(String action)
    {
        return new Intent(action);
    }
    public void sendIntent(Intent i)
    {
        Application.getInstance().sendBroadcast(i);
    }
    
    /**
     * Runs r on the main thread after 'after' milliseconds. To cancel it, call stopTask with the
     * same Runnable instance.
     */
    public void scheduleTask(Runnable r, long after)
    {
        _handler.postDelayed(r, after);
    }

    public void stopTask(Runnable r)
    {
        _handler.removeCallbacks(r);
    }
    
    /**
     * Writes two uppercase hex digits per byte, e.g. {0x0A, (byte)0xFF} gives "0AFF". Null gives
     * an empty string, and a len larger than the array throws.
     */
    public static String hexcode(byte[] data, int len)
    {
        if(data == null) return ""; 
        String res = "";
        for(int i = 0 ; i < len ; i++)
        {
            res += String.format("%02X", data[i]); 
        }
        return res;
    }

    /**
     * Encodes the whole array; null maps to length 0.
     */
    public static String hexcode(byte[] data)
    {
        return hexcode(data, data == null ? 0 : data.length);
    }
    
    /**
     * Does nothing when no parameters are declared. Each ConfigNode becomes one child view of ll,
     * tagged with that node. The OK handler walks those children and copies the edits back into
     * the nodes before storing them.
     */
    public void showSettings(final Context context)
    {
        if(PARAMS().isEmpty()) return; 
        
        final AlertDialog.Builder b = new AlertDialog.Builder(context);
        // The holder lets the link listener, which is created before the dialog exists, reach the
        // dialog later to dismiss it.
        final DialogHolder dholder = new DialogHolder(); 
        b.setTitle(DESCRIPTION);
        
        ScrollView sv = new ScrollView(context);
        final LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(8, 8, 8, 8);
        sv.addView(ll);
        b.setView(sv);

        View prepared;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        for(ConfigNode i : PARAMS()){
            switch(i.type){
            // The switch state maps to the strings true and false.
            case bool:
                prepared = new Switch(context);
                Switch sw = (Switch)prepared;
                sw.setText(i.caption);
                sw.setChecked("true".equals(i.value));
                break;
            // The value is edited as text; decimal only changes the keyboard input type and adds
            // no validation.
            case decimal:
            case string:
                prepared = new LinearLayout(context);
                LinearLayout l = (LinearLayout)prepared;
                l.setOrientation(LinearLayout.VERTICAL);
                TextView tv = new TextView(context);
                tv.setText(i.caption);
                l.addView(tv, lp);
                EditText et = new EditText(context);
                et.setText(i.value);
                if(i.type == DataType.decimal){
                    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                l.addView(et, lp);
                break;                
            // Opens the node value as a URI in a new task. The node is read from the view tag set
            // further below.
            case link:
                prepared = new TextView(context);
                TextView t = (TextView)prepared;
                t.setTextColor(context.getResources().getColor(android.R.color.holo_blue_dark));
                SpannableString content = new SpannableString(i.caption);
                content.setSpan(new UnderlineSpan(), 0, i.caption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
                t.setText(content);
                t.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dholder.d.dismiss();
                        ConfigNode n = (ConfigNode)v.getTag();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(n.value));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        v.getContext().startActivity(intent);                        
                    }
                });
                break;
            // The value holds the selected index as a string. An unparsable stored value leaves
            // the spinner at its default position.
            case reference:
                prepared = new LinearLayout(context);
                LinearLayout l1 = (LinearLayout) prepared;
                l1.setOrientation(LinearLayout.VERTICAL);
                TextView t1 = new TextView(context);
                t1.setText(i.caption);
                l1.addView(t1, lp);
                final Spinner s1 = new Spinner(context);
                l1.addView(s1, lp);
                s1.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, i.references));
                if(!i.value.isEmpty()){
                    try{
                        s1.setSelection(Integer.parseInt(i.value));
                    }
                    catch (NumberFormatException t2){ }
                }
                break;
            // The stored value is a key code. A value of 0, or one that cannot be parsed, shows
            // the not-assigned text and tags kl with 0. The assign icon carries a KeyDialog built
            // with the node and the key label.
            case keycode:
                prepared = new LinearLayout(context);
                LinearLayout l2 = (LinearLayout) prepared;
                l2.setOrientation(LinearLayout.VERTICAL);

                TextView captionTV = new TextView(context);
                captionTV.setText(i.caption);
                l2.addView(captionTV, lp);
                
                LinearLayout kl = new LinearLayout(context);
                kl.setOrientation(LinearLayout.HORIZONTAL);
                
                TextView keyTV = new TextView(context);
                keyTV.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                // Zero width with weight 1 lets the key label take the rest of the row beside the
                // icon.
                LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                klp.weight = 1f;
                kl.addView(keyTV, klp); 
                
                try {
                    int value = Integer.parseInt(i.value);
                    if(value == 0) throw new NumberFormatException();
                    keyTV.setText(KeyEvent.keyCodeToString(value));
                    kl.setTag(value);
                } catch (NumberFormatException e) {
                    kl.setTag(0);
                    keyTV.setText(context.getString(R.string.not_assigned));
                }
                
                ImageView iv = new ImageView(context);
                iv.setImageResource(R.drawable.custom_assign_key);
                iv.setClickable(true);
                iv.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        KeyDialog kd = (KeyDialog) v.getTag();
                        kd.show();
                    }
                });
                iv.setTag(new KeyDialog(i, keyTV));
                kl.addView(iv);
                
                l2.addView(kl, lp);
                
                break;            
            default:
                prepared = null;
            }
            
            // Unknown types produce no view, so every child of ll carries the ConfigNode tag that
            // the OK handler reads.
            if(null != prepared){
                prepared.setTag(i);
                ll.addView(prepared, lp);
            }
            
        }
        
        // Cancel discards the edits, because nodes are only written by the OK handler.
        b.setNegativeButton(android.R.string.cancel, null);
        b.setPositiveButton(android.R.string.ok, null);
        
        b.setIcon(new BitmapDrawable(getIcon()));
        
        // Assigned before any link can be clicked, so dholder.d is already set when the link
        // listener runs.
        dholder.d = b.create();
        
        // Replacing the positive button's listener after show stops the dialog from closing on its
        // own, so saving and dismissing happen here.
        dholder.d.setOnShowListener(new DialogInterface.OnShowListener()
        {
            
            @Override
            public void onShow(DialogInterface dialog)
            {
                final AlertDialog d = (AlertDialog)dialog;
                Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        // Children are read by position. At index 1 a reference row has its
                        // Spinner and a text row has its EditText. A keycode row has a
                        // LinearLayout there, which matches neither branch. A link row is a plain
                        // TextView, so it is skipped.
                        for(int i = 0 ; i < ll.getChildCount() ; i++){
                            View c = ll.getChildAt(i);
                            ConfigNode n = (ConfigNode)c.getTag();
                            if(c instanceof Switch){
                                Switch sw = (Switch)c;
                                n.value = String.valueOf(sw.isChecked());
                            }
                            else if(c instanceof LinearLayout){
                                View c1 = ((LinearLayout) c).getChildAt(1);
                                if(c1 instanceof Spinner){
                                    Spinner s1 = (Spinner)c1;
                                    n.value = String.valueOf(s1.getSelectedItemPosition());
                                } 
                                else if(c1 instanceof TextView){
                                    TextView tv = (TextView)c1;
                                    n.value = tv.getText().toString();
                                }
                            }
                        }
                        // Saves all nodes and triggers onParamsChanged.
                        PARAMS().store();
                        d.dismiss();
                        
                    }
                });
            }
        });
        
        // A non-Activity context has no window token, so the dialog is shown as a system alert
        // window instead.
        if(!(context instanceof Activity)){
            dholder.d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
   
        dholder.d.show();
    }
    
    /**
     * Attaches one handler to the barcode reader, NFC and keyboard together;
     * unregisterDeviceHandler detaches it from the same three.
     */
    public void registerDeviceHandler(RSEventHandler handler)
    {
        DEVICE.barcodeReader().registerHandler(handler);
        DEVICE.NFC().registerHandler(handler);
        DEVICE.keyboard().registerHandler(handler);
    }

    public void unregisterDeviceHandler(RSEventHandler handler)
    {
        DEVICE.barcodeReader().unregisterHandler(handler);
        DEVICE.NFC().unregisterHandler(handler);
        DEVICE.keyboard().unregisterHandler(handler);
    }
    
    public CoreFile openFile(String path)
    {
        if(path == null) return null;
        if(path.startsWith("smb://")){
            try
            {
                return new SambaFile(path);
            }
            catch (IOException e) { e.printStackTrace(); return null; }
        }
        if(path.startsWith("ftp://")){
            try
            {
                return new FtpFile(path);
            }
            catch (IOException e) { e.printStackTrace(); return null; }
        }
        return new LocalFile(new File(path));
    }

    /**
     * Loads once and caches the result: icon.png from the container if present, otherwise the
     * default module icon. The first load reads the container, so it must happen before
     * deinitialize clears it.
     */
    public Bitmap getIcon()
    {
        if(_icon == null){
            InputStream is = _container.open("icon.png");
            if(is == null){
                _icon = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.ic_launcher_default_module_icon);
            }else{
                _icon = BitmapFactory.decodeStream(is);
            }
            if(is != null){
                try
                {
                    is.close();
                }
                catch (IOException e){ }
            }
        }
        return _icon;
    }
    
    /**
     * Created on first use, when the constructor loads saved nodes. Later declare calls keep those
     * stored values wherever the types match.
     */
    public Config PARAMS()
    {
        if(_config == null){
            _config = new Config();
        }
        return _config;
    }    
    
    public String serialize1C(Object o)
    {        
        return OneCSerializer.store(o);
    }
    
    /**
     * Non-cancelable notifications are ongoing. When hasSettings is true, tapping opens the
     * rs.core.tools action with NAME as the Settings extra. Reusing an _id replaces the earlier
     * notification.
     */
    public void showNotification(int _id, Bitmap icon, String text, boolean cancelable)
    {
        NotificationCompat.Builder b = new NotificationCompat.Builder(Application.getInstance());
        b.setLargeIcon(icon);
        b.setSmallIcon(R.drawable.ic_launcher_default_module_icon);
        b.setContentTitle(NAME);
        b.setContentText(text);
        b.setOngoing(!cancelable);
        if(hasSettings()){
            b.setContentIntent(PendingIntent.getActivity(context(), REQUEST_ID.getAndIncrement(),
                    new Intent("rs.core.tools").putExtra("Settings", NAME), 0));                
        }
        NotificationManager nm = (NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(_id, b.build());
    }

    /**
     * Cancels by the id that was passed to showNotification.
     */
    public void removeNotification(int _id)
    {
        NotificationManager nm = (NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(_id);
    };

    public void say(String text)
    {
        Application.getInstance().say(text);
    }
    
    /**
     * Returns early on interruption without rethrowing.
     */
    public void sleep(long msec)
    {
        try
        {
            Thread.sleep(msec);
        }
        catch (InterruptedException e){ }
    }
    
    /**
     * Routes through API.notify, unlike the four-argument overload, which builds its own
     * broadcast.
     */
    public void notify1C(String hint, String data)
    {
        Application.getInstance().getAPI().notify(hint, data);
    }
    
	public void showToast(String message)
	{
		showToast(message, true);
	}
	
    /**
     * Uses the application context, so no Activity is needed.
     */
    public void showToast(String message, boolean longDuration)
    {        
		Toast.makeText(Application.getInstance(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up another loaded extension by name through the Application.
     */
    public CoreExtension extension(String name)
    {
        return Application.getInstance().getExtension(name);
    }

    /**
     * List of declared parameters backed by default SharedPreferences. The whole list is written
     * as one JSON array string under the owning extension's NAME.
     */
    public class Config extends ArrayList<ConfigNode>
    {
        private static final long serialVersionUID = 1L;
        
        private SharedPreferences _sp;
        
        public Config()
        {
            super();
            _sp = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
            // Null means nothing has been stored yet, and the list starts empty.
            String serialized = _sp.getString(CoreExtension.this.NAME, null);
            if(serialized != null){
                fromString(serialized);
            }
        }

        /**
         * Linear search that returns the first node with this name, or null.
         */
        public ConfigNode get(String name)
        {
            for(ConfigNode i : this){
                if(i.name.equals(name)) return i;
            }
            return null;
        }
        
        /**
         * A missing parameter gives an empty string, not null.
         */
        public String getString(String name)
        {
            ConfigNode a = get(name);
            if(a != null){
                return a.value; 
            }else{
                return "";
            }
        }

        /**
         * Only updates declared nodes: unknown names are ignored and null becomes an empty string.
         * Nothing is saved until store is called.
         */
        public void set(String name, String value)
        {
            if(value == null) value = "";
            ConfigNode n = get(name);
            if(n != null){
                n.value = value;
            }
        }

        public void set(String name, float value)
        {
            set(name, String.valueOf(value));
        }

        public void set(String name, int value)
        {
            set(name, String.valueOf(value));
        }

        public void set(String name, boolean value)
        {
            set(name, String.valueOf(value));
        }

        /**
         * Empty or unparsable values give 0, e.g. "12.5" gives 0.
         */
        public int getInt(String name)
        {
            String s = getString(name);
            int result = 0;
            try {
                if(!s.isEmpty()) result = Integer.parseInt(s);
            } catch (NumberFormatException e) { }
            return result;
        }

        /**
         * Empty or unparsable values give 0.0.
         */
        public float getFloat(String name)
        {
            String s = getString(name);
            float result = 0.0f;
            try {
                if(!s.isEmpty()) result = Float.parseFloat(s);
            } catch (NumberFormatException e) { }
            return result;
        }

        /**
         * Case-insensitive match on true; anything else, including a missing parameter, is false.
         */
        public boolean getBoolean(String name)
        {
            return "true".equalsIgnoreCase(getString(name));
        }
        
        /**
         * Removes only the first node with this name.
         */
        public ConfigNode remove(String name)
        {
            for(Iterator<ConfigNode> i = iterator() ; i.hasNext() ; ){
                ConfigNode next = i.next();
                if(next.name.equals(name)){
                    i.remove();
                    return next;
                }
            }
            return null;
        }
        
        /**
         * If a node with the same name and type exists, its stored value is kept and only its
         * caption is refreshed. Otherwise the old node is dropped and a new one holding the
         * default is appended at the end. For example, a stored string timeout of 30 redeclared as
         * decimal is reset to the default. A null or empty name returns null.
         */
        public ConfigNode declare(String name, String caption, DataType type, String defaultValue)
        {
            if(name == null || name.isEmpty()) return null;
            ConfigNode res = get(name);
            if(res == null || res.type != type){
                remove(name);
                res = new ConfigNode();
                res.name = name;
                res.type = type;
                res.caption = caption;
                res.value = defaultValue;
                add(res);
            }
            else{
                res.caption = caption;
            }
            return res;
        }
        
        
        public ConfigNode declare(String name, String caption, DataType type)
        {
            return declare(name, caption, type, "");
        }
        
        /**
         * Reference values are spinner indices into references, stored as strings.
         */
        public void declareReference(String name, String caption, String... references)
        {
            declare(name, caption, DataType.reference).references = references;
        }
        
        /**
         * Saves synchronously with commit, then hands onParamsChanged to SimpleTaskExecutor.
         */
        public void store()
        {
            _sp.edit().putString(CoreExtension.this.NAME, toString()).commit();
            SimpleTaskExecutor.getInstance().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    CoreExtension.this.onParamsChanged();                    
                }
            });
        }
        
        /**
         * Replaces the current list, mapping each element onto a ConfigNode through its JSONField
         * annotations.
         */
        public void fromJSON(JSONArray json)
        {
            clear();
            for(int i = 0 ; i < json.length() ; i++){
                JSONObject o = json.getJSONObject(i);
                ConfigNode n = new ConfigNode();
                JObject.load(n, o);
                add(n);
            }
        }
        
        /**
         * Expects a JSON object with Extension, Version and Data fields, where Data holds the
         * toString form of a Config. The file is rejected if Extension differs from NAME or
         * Version exceeds VERSION: a file at Version 3 fails when VERSION is 2 and loads when it
         * is 3 or 4. Any exception returns false. On success the list is replaced and stored.
         */
        public boolean fromFile(File file)
        {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);         
                byte[] buf = new byte[1024];
                int bytes;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                while((bytes = fis.read(buf)) > 0){
                    data.write(buf, 0, bytes);
                }
                fis.close();
                JSONObject o = new JSONObject(new String(data.toByteArray(), "UTF-8"));
                if(!CoreExtension.this.NAME.equals(o.getString("Extension"))) return false;
                if(CoreExtension.this.VERSION < o.getInt("Version")) return false;
                this.fromString(o.getString("Data"));
                store();
                return true;
            } catch (Exception e)
            {
                return false;
            }
        }

        /**
         * Parses the JSON array form that toString produces.
         */
        public void fromString(String serialized)
        {
            fromJSON(new JSONArray(serialized));
        }
        
        /**
         * Each node is written under its JSONField names, so fromString can read it back.
         */
        @Override
        public String toString()
        {
            JSONArray json = new JSONArray();
            for(ConfigNode i : this){
                json.put(JObject.store(i));
            }
            return json.toString();
        }        
    }    
    
    /**
     * Every value is a string whatever the type: true or false for bool, a spinner index for
     * reference, a key code for keycode.
     */
    public class ConfigNode
    {
        @JSONField(name = "name")
        private String name;
        @JSONField(name = "type")
        private DataType type;
        @JSONField(name = "caption")
        private String caption;
        @JSONField(name = "value")
        public String value = "";
        @JSONField(name = "references")
        private String[] references = new String[] {};        
    }
    
    /**
     * Adapts RSMessageReceiver to a BroadcastReceiver. _rcvr is kept so that
     * unregisterMessageReceiver can match it by identity.
     */
    private class RSMessageHelper extends BroadcastReceiver
    {        
        private RSMessageReceiver _rcvr;
        
        public RSMessageHelper(RSMessageReceiver rcvr)
        {
            super();
            this._rcvr = rcvr;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            _rcvr.onReceive(context, intent);
        }
    }

    /**
     * Plain wrapper over the application context, returned by context(); it adds no behaviour.
     */
    private class ExtensionContext extends ContextWrapper
    {
        public ExtensionContext(Context base)
        {
            super(base);
        }
    }   
    
    /**
     * Starts each player once it is prepared and releases it when it finishes or fails.
     */
    private static class MPListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            mp.start();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            mp.release();
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            mp.release();            
        }
    }
    
    private class DialogHolder{
        private AlertDialog d;
    }
    
    /**
     * Returns the stored intent and clears it in finally, so a second call returns null until
     * setResultIntent runs again.
     */
    public Intent getResultIntent()
    {
        try{
            return _result;
        }
        finally {
            _result = null;
        }
    }
    public void setResultIntent(Intent i)
    {
        _result = i;
    }
	public Context context()
	{
		return _context;
	}
	
	public String DeviceId()
	{
		return Application.getInstance().DEVICE_ID;
	}
}
