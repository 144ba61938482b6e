/*
 * Hosts the core runtime: it gathers device identifiers, sets up notification, vibration, sound
 * and speech helpers, and loads extension bundles into a BeanShell interpreter. Loading runs from
 * the constructor through initDriver into reloadScriptFiles. That method clears previous handlers
 * and extensions, registers the built-in entry, then reads bundles from packaged assets, /etc/RS
 * and the external RS folder. Each bundle is a ZIP buffered into a ZipFileContainer; loadExtension
 * reads its JSON info, registers its optional dex code, evaluates its init script and keeps the
 * result in an ExtensionWraper keyed by name. The fields _container and _wrapper hold the bundle
 * being loaded, so a running script can reach its wrapper through
 * getInstance().setLoadedExtension.
 */
package rs.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Base64;

import bsh.BshClassManager;
import bsh.EvalError;
import bsh.Interpreter;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.net.io.Util;
import org.json.JSONException;
import org.json.JSONObject;

import rs.core.api.API;
import rs.core.api.CoreExtension;
import rs.core.api.NullExtension;
import rs.core.api.RSCoreLog;
import rs.core.api.RSEventHandler;
import rs.core.hw.HWDevice;
import rs.core.utils.KeyboardHelper;

public class Application extends ContextWrapper {
	/**
	 * A fixed id, so updateNotification replaces a single ongoing notification and release cancels
	 * that same one.
	 */
	private static final int NOTIFICATION_ID = 230;
	/**
	 * Расположение директории со скриптами для загрузки
	 */
	public static File RSFOLDER;
	
	/**
	 * Серийный номер устройства
	 */
	public String SERIAL;
	
	/**
	 * Имя изготовителя
	 */
	public String MANUFACTURER;
	
	/**
	 * Внутренний идентификатор устройства
	 */
	public String DEVICE_ID;
	private boolean _scriptsLoaded;
	/**
	 * Extensions keyed by the Name from their info JSON. A later bundle with the same name
	 * replaces the entry unless the registered one has a higher version.
	 */
	private Map<String, ExtensionWraper> EXTENSIONS = new HashMap<String, Application.ExtensionWraper>();
	/**
	 * Container of the bundle currently being loaded. loadScripts reads it after loadExtension to
	 * attach the source file, then resets it to null.
	 */
	private ZipFileContainer _container;
	/**
	 * Wrapper of the extension being loaded. It is non-null only inside loadExtension and after
	 * loadNull, and setLoadedExtension writes into it.
	 */
	private ExtensionWraper _wrapper;
	private ScriptInterpreter _scriptEngine;
	private static Application _instance;
	private CoreDriver _driver;
	private boolean _storeLoaded;
	private boolean _isIdzor;
	/**
	 * Package versionCode read in the constructor; bundles whose CoreVersion exceeds it are
	 * rejected. It stays 0 if the package lookup fails.
	 */
	private int VERSION;
	private Bitmap DEFAULT_ICON;
	private NotificationManager _nm;
	private Vibrator _vibrator;
	private API _api;
	private SoundPool _soundPool;
	/**
	 * Sound id from SoundPool.load, or 0 when the asset could not be opened, which beep treats as
	 * no sound.
	 */
	private int _beepID;
	private TextToSpeech _tts;

	/**
	 * 
	 * @return Класс приложения
	 */
	public static Application getInstance() {
		return _instance;
	}
	
	/**
	 * Shows the persistent status notification with a count of extensions whose wrapper reports
	 * isLoaded; tapping it opens the extensions screen in a new task. Because it is ongoing and
	 * uses a fixed id, repeated calls update the same entry.
	 */
	private void updateNotification() {
		Notification.Builder noti = new Notification.Builder(this);
		noti.setSmallIcon(R.drawable.ic_menu_tray_icon);
		noti.setContentTitle(getResources().getString(R.string.app_name));
		
		int activeExts = 0;
		for(ExtensionWraper ew: EXTENSIONS.values()) 
			if(ew.isLoaded()) activeExts++;
		
		noti.setContentText(getString(R.string.active_exts, activeExts));
		noti.setWhen(0);
		noti.setOngoing(true);
		noti.setContentIntent(PendingIntent.getActivity(this, 4000, new Intent("rs.core.account.EXTENSIONS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
		
		_nm.notify(NOTIFICATION_ID, noti.getNotification());
	}

	/**
	 * 
	 * @return Серийный номер устройства
	 */
	public String getSerial() {
		return SERIAL;
	}
	
	/**
	 * 
	 * @return International Mobile Station Equipment Identity устройства
	 */
	public String getIMEI() {
		return ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId();
	}

	/**
	 * Возвращает список объектов-расширения
	 * @return Список расширений
	 */
    public List<ExtensionWraper> extensions() {
		// A new list holding the same wrapper objects, so adding to or removing from it does not
		// touch the registry.
		List<ExtensionWraper> ret = new ArrayList<ExtensionWraper>();
    	ret.addAll(EXTENSIONS.values());
		return ret;
	}

    /**
     * Проверяет наличие и загруженность расширения в системе
     * @param extId Имя расширения
     * @return true, если доступно или false если нет
     */
	public boolean isExtensionAvailable(String extId) {
		ExtensionWraper wrp = EXTENSIONS.get(extId);
		return wrp != null && wrp.isLoaded(); 
	}

	/**
	 * Устанавливает по текущему состоянию загрузки объекта-расширения его параметры, особенно Extension#NAME
	 * @param ext Расширение для установки
	 */
	public void setLoadedExtension(CoreExtension ext) {
		// This only works while loadExtension is evaluating a bundle's init script, or right after
		// loadNull; at other times _wrapper is null. It copies name, version and description from
		// the bundle's info into the extension object.
		_wrapper._extension = ext;
		_wrapper._extension.NAME = _wrapper.name();
		_wrapper._extension.VERSION = _wrapper.version();
		_wrapper._extension.DESCRIPTION = _wrapper.description();
	}

	/**
	 * Производит системный сигнал
	 */
	public void beep() {
		// Zero marks a failed load of the beep asset, so nothing plays; otherwise the sound plays
		// once at full volume on both channels at normal rate.
		if(_beepID != 0)
			_soundPool.play(_beepID, 1f, 1f, 1, 0, 1f);
	}

	/**
	 * Производит вибрацию устройства
	 * @param duration Длительность вибрации в миллисекундах
	 */
	public void vibrate(long duration) {
		if(_vibrator.hasVibrator())
			_vibrator.vibrate(duration);
	}

	/**
	 * Принудительно выгружает расширение из программы, удаляя его и всю связанную информацию
	 * @param extName Имя расширения
	 */
	public void unloadExtension(String extName) {
		// Removes the registry entry first, then the shared preference stored under the extension
		// name. It calls deinitialize whenever an instance exists, then closes and deletes the
		// container. Only a ZipFileContainer with a recorded source file removes anything from
		// disk.
		RSCoreLog.d("Force unload extension " + extName);
		ExtensionWraper wrp = EXTENSIONS.remove(extName);
		if(wrp != null) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove(extName).commit();
			if(wrp._extension != null)
				wrp._extension.deinitialize();
			wrp._container.close();
			try {
				wrp._container.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Возвращает объект-обёртку расширения
	 * @param name Имя расширения
	 * @return ExtensionWraper'а указанного расширения или null
	 */
	public ExtensionWraper getWrapper(String name) {
		return EXTENSIONS.get(name);
	}

	/**
	 * Возвращает загруженный инстанс класса расширения
	 * @param name Имя расширения
	 * @return CoreExtension или <code>null</code>, если расширение не существует или не загружено
	 */
	public CoreExtension getExtension(String name) {
		ExtensionWraper ew = EXTENSIONS.get(name);
		return ew != null ? ew._extension : null;
	}

	/**
	 * 
 	 * @return Внутреннее представление загруженного расширения или <code>null</code>
	 */
	public ZipFileContainer getCurrentContainer() {
		return _container;
	}

	/**
	 * 
 	 * @return <code>true</code>, если загрузка расширений успешно завершена
	 */
	public boolean isScriptsLoaded() {
		return _scriptsLoaded;
	}

	/**
	 * Sets the flag when the lowercased ro.product.model property contains the model substring.
	 */
	private void checkBrand() {
		if(KeyboardHelper.getBuildProperty("ro.product.model").toLowerCase().contains("z3000"))
			_isIdzor = true;
		else
			_isIdzor = false;
	}

	/**
	 * Загружает расширение из ZIP файла
	 * @param data Файл-расширение
	 * @return <code>true</code>, если загрузка успешно завершена
	 * @throws Exception
	 */
	private boolean loadExtension(InputStream data) throws Exception {
		// Returns false when __info__.json or __init__.rcs is missing, or when CoreVersion exceeds
		// VERSION. Example: with VERSION 12, CoreVersion 15 logs an error and returns false, while
		// CoreVersion 12 passes.
		_container = new ZipFileContainer(data);
		InputStream is = _container.open("__info__.json");
		if(is == null) {
			return false;
		}
		// Reads the info entry fully in 1 KB chunks and decodes it as UTF-8 JSON.
		byte []bb = new byte[1024];
		ByteArrayOutputStream str = new ByteArrayOutputStream();
		while(true) {
			int ln = is.read(bb);
			if(ln <=0) break;
			str.write(bb, 0, ln);
		}
		is.close();
		JSONObject info = new JSONObject(new String(str.toByteArray(), "UTF-8"));
		if(info.has("CoreVersion")) {
			if(VERSION < info.getInt("CoreVersion")) {
				RSCoreLog.e("Расширение " + info.getString("Name") + " требует версию RS:Core " + info.getInt("CoreVersion"));
				return false;
			}
		}
			
		_wrapper = new ExtensionWraper(info, _container);
		try {
			if(_wrapper.name() == null) {
				return false;
			}
			
			InputStream srcStream = _container.open("__init__.rcs");
			if(srcStream == null) {
				return false;
			}
	
			// A registered extension with a higher version wins. A registered one with an equal or
			// lower version is deinitialized and replaced; for example, registered 3 and new 3
			// lets the new bundle take over.
			ExtensionWraper existedWrapper = EXTENSIONS.get(_wrapper.name());
			if(existedWrapper != null) {
				if(existedWrapper.version() > _wrapper.version()) {
					return false;
				}
				if(existedWrapper.isLoaded())
					existedWrapper.extension().deinitialize();
				EXTENSIONS.remove(_wrapper.name());
			}
			
			//загружаем расширение
			EXTENSIONS.put(_wrapper.name(), _wrapper);
			// Dex code is registered before the script runs, so classes the script refers to can
			// be found through loadClassFromExternal.
			InputStream dexStream = _container.open("classes.dex");
			if(dexStream != null) {
				_scriptEngine.addDex(_wrapper.name(), dexStream);
				dexStream.close();
			}
			
			try {
				// The script may call setLoadedExtension to store an instance in _wrapper. If none
				// is stored, the wrapper stays registered without an instance and the method still
				// returns true.
				_scriptEngine.eval(srcStream);
			} catch (EvalError e) {
				RSCoreLog.e("Error compiling extension " + _wrapper.name(), e);
				// On a compile error the wrapper stays in EXTENSIONS with no instance, so
				// isExtensionAvailable reports false for it.
				_wrapper._extension = null;
				return false;
			}
			if(_wrapper._extension != null) {
				//проверка на настройки из файла
				File fl = new File(Environment.getExternalStorageDirectory(), "RS/import/" + _wrapper.name() + ".settings.json");
				if(fl.exists() && fl.isFile()) {
					if(_wrapper._extension.PARAMS().fromFile(fl)) {
						RSCoreLog.i("Settings of " + _wrapper.name() + " restored from " + fl.getAbsolutePath());
						fl.delete();
					}
				}
				_wrapper._extension.initialize();
			}
			return true;
		}
		finally {
			// Clears the wrapper on every exit, so later setLoadedExtension calls find no wrapper.
			_wrapper = null;
		}
	}

	/**
	 * The driver must exist before reloadScriptFiles, which clears handlers on its devices.
	 */
	public void initDriver() {
		_api = new API();
		_driver = new CoreDriver(this);
		reloadScriptFiles();
	}

	public boolean isStoreLoaded() {
		return _storeLoaded;
	}

	public API getAPI() {
		return _api;
	}

	/**
	 * Runtime environment for ScriptEngine
	 */
	private class ScriptInterpreter extends Interpreter {
		private static final long serialVersionUID = 1L;

		/**
		 * Class loader for one dex file. It looks in the dex first and falls back to the app's own
		 * class loader when DexFile.loadClass returns null.
		 */
		private class DxClassLoader extends ClassLoader {
			private ClassLoader _parent;
			private DexFile _dex;
			
			public DxClassLoader(DexFile file) {
				_dex = file;
				_parent = Application.class.getClassLoader();
			}
		
			@Override
			public Class<?> loadClass(String name) throws ClassNotFoundException {
				Class<?> clazz = _dex.loadClass(name, this);
				if(clazz != null)
					return clazz;
				return _parent.loadClass(name);
			}
		}
		/**
		 * One loader per successfully added dex, tried in the order they were added.
		 */
		private List<DxClassLoader> LOADERS = new ArrayList<Application.ScriptInterpreter.DxClassLoader>();
		
		public ScriptInterpreter() {
			// Every new interpreter wipes and recreates the dex folder under the app files, so dex
			// files from a previous reload are removed.
			BshClassManager.DEX_FILE_DIR = new File(getFilesDir(), "dex");
			deleteRecursive(BshClassManager.DEX_FILE_DIR);
			BshClassManager.DEX_FILE_DIR.mkdir();
		}
		
		/**
		 * Children are deleted before the directory itself, since File.delete fails on a non-empty
		 * folder.
		 */
		private void deleteRecursive(File file) {
			if(file.exists()) {
				if(file.isDirectory())
					for(File f: file.listFiles()) deleteRecursive(f);			
				file.delete();
			}
		}
		
		public void eval(InputStream src) throws IOException, EvalError {
			// Closing the reader in finally also closes the caller's source stream, even when
			// evaluation fails.
			BufferedReader reader = new BufferedReader(new InputStreamReader(src));
			try {
				eval(reader);
			}
			finally {
				reader.close();
			}
		}

		/**
		 * Загружает dalvik opcode для дальнейшего использования расширениями
		 * @param name - Имя файла
		 * @param src - Содержимое dex файла
		 */
		@SuppressWarnings("deprecation")
		public void addDex(String name, InputStream src) {
			// Writes the bundle's dex to <name>.dex and lets DexFile place the optimized output at
			// <name>.odex in the same folder. Any failure is only printed, and no loader is added
			// for that name.
			File out = new File(BshClassManager.DEX_FILE_DIR, name + ".dex");
			File odex = new File(BshClassManager.DEX_FILE_DIR, name + ".odex");
			try {
				FileOutputStream fo = new FileOutputStream(out);
				Util.copyStream(src, fo);
				fo.close();

				DexFile dex = DexFile.loadDex(out.getAbsolutePath(), odex.getAbsolutePath(), 0);
				DxClassLoader clLoader = new DxClassLoader(dex);

				LOADERS.add(clLoader);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns the first match across the dex loaders in order, or null when none has the
		 * class.
		 */
		@Override
		public Class<?> loadClassFromExternal(String name) {
			Class<?> clazz = null;
			for(DxClassLoader clLoader: LOADERS) {
				try {
					if((clazz = clLoader.loadClass(name)) != null)
						return clazz;
				} catch (ClassNotFoundException e) {
					continue;
				}
			}
			return null;
		}
	}

	/**
	 * Загружает все расширения из системных папок в память программы
	 */
	public void reloadScriptFiles() {
		// Loading counts as unfinished until the end. The new interpreter's constructor clears the
		// dex folder of earlier bundles.
		_scriptsLoaded = false;
		_scriptEngine = new ScriptInterpreter();
		_driver.barcodeReader().clearHandlers();
		// Errors from the NFC device are ignored so the reload continues.
		try {
			_driver.NFC().clearHandlers();
		} catch(Exception e) { }
		_driver.keyboard().clearHandlers();

		deinitializeExtensions();
		System.gc();
		
		// The built-in entry is registered first, so a bundle with the same name and an equal or
		// higher version replaces it.
		loadNull();
		
		// Packaged bundles load before the system and external folders. One exception ends the
		// asset loop and skips the remaining asset bundles.
		try {
			String []files = getAssets().list("bundles");
			for(String file: files) {
				InputStream data = getAssets().open("bundles/" + file);
				loadExtension(data);
			}
		} catch (Exception e) { }
		
		//поиск в /etc/RS
		File dir = new File("/etc/RS");
		if(dir.exists() && dir.isDirectory())
			loadScripts(dir);
		// External storage bundles load last, so they can replace same-named ones from assets or
		// /etc/RS.
		dir = new File(Environment.getExternalStorageDirectory(), "RS");
		if(dir.exists() && dir.isDirectory())
			loadScripts(dir);
		_scriptsLoaded = true;
		System.gc();
		updateNotification();
	}
	
	/**
	 * Загружает все скрипты и расширения из указанной папки
	 * @param file
	 */
	private void loadScripts(File file) {
		// Walks the tree depth-first, loading each file that ends in .bundle and whose name does
		// not start with a dot.
		if(file == null) return;
		if(file.isDirectory()) {
			File []dir = file.listFiles();				
			if(dir != null) 
				for(File i: dir) loadScripts(i);
		} else {
			if(	file.getName().endsWith(".bundle") &&
				!file.getName().startsWith(".")) {
				try {
					InputStream data = new FileInputStream(file);
					loadExtension(data);
					// Records the source file so unloadExtension can delete it. This also runs
					// when loadExtension returned false after creating its container.
					_container._file = file;
				} catch (Exception e) {
					RSCoreLog.e("Error while loading " + file.getAbsolutePath() + ":", e);
				}
			}
		}
		// Reset after every call, directories included, so getCurrentContainer returns null
		// outside loading.
		_container = null;
	}
		
	/**
	 * Registers the built-in RSCore entry, backed by app assets, with the package version and a
	 * NullExtension instance. Any failure leaves it unregistered.
	 */
	private void loadNull() {
		JSONObject jobj = new JSONObject();
		try {
			int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			jobj.put("Version", version);
			jobj.put("Name", "RSCore");
			jobj.put("Description", getString(R.string.nullExtensionName));
			_wrapper = new ExtensionWraper(jobj, new ResourceContainer());
			_wrapper._extension = new NullExtension();
			EXTENSIONS.put(_wrapper.name(), _wrapper);
		} catch (Exception e) { }
	}

	/**
	 * Контейнер ресурсов расширения
	 *
	 */
	public abstract class ScriptContainer {
		/**
		 * Производит чтение битового изображения по пути
		 * @param path Путь к изображению
		 * @return Изображение или null
		 */
		public abstract Bitmap readBitmap(String path);
		
		/**
		 * Returns a stream for the named resource, or null when none exists.
		 */
		public abstract InputStream open(String name);
		
		public abstract void close();

		public boolean hasHelp() { return false; }

		public abstract String getIcon();
		
		/**
		 * Производит удаление расширения и связанных с ним элементов
		 */
		protected void delete() { }
	}

	/**
	 * Представляет ресурсы программы RS:Core как контейнер расширений
	 *
	 */
	private class ResourceContainer extends ScriptContainer {
		/**
		 * App launcher icon, decoded once in the constructor.
		 */
		private Bitmap _icon;

		public ResourceContainer() {
			_icon = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher_main)).getBitmap();
		}

		@Override
		public Bitmap readBitmap(String path) {
			InputStream is = open(path);
			return BitmapFactory.decodeStream(is);
		}
		
		@Override
		public InputStream open(String path) {
			try {
				return getResources().getAssets().open(path);
			} catch (IOException e) {
				return null;
			}
		}
		@Override
		public void close() { }

		@Override
		public String getIcon() {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			_icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
			return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
		}
	}
	
	/**
	 * Файл расширения
	 * Файл расширение представляет собой ZIP архив следующей структуры:<br>
	 * <br>
	 * __info__.json<br>
	 * __init__.rcs<br>
	 * classes.dex<br>
	 * help.html<br>
	 * icon.png<br>
	 * <br>
	 * __init__.rcs обычный текстовый беанщелл скрипт<br>
	 * classes.dex исполняемый файл Android VM<br>
	 * __info__.json файл с данными о пакете в формате JSON с полями<br>
	 * Version - Версия пакета<br>
	 * CoreVersion - Минимальная версия RS:Core<br>
	 * Name - Имя пакета<br>
	 * Description - Описание пакета<br>
	 *
	 */
	public class ZipFileContainer extends ScriptContainer {
		/**
		 * Stream from the latest open call; close acts on this one only.
		 */
		private ZipInputStream _zfile;
		private boolean _hasHelp;
		/**
		 * The whole bundle is held in memory, so each open can start a fresh ZipInputStream
		 * without reading the source again.
		 */
		private byte []_body;
		private Bitmap _icon;
		/**
		 * Source file on disk, set by loadScripts. It is null for bundles from assets, so delete
		 * removes no file for them.
		 */
		private File _file;

		public ZipFileContainer(File file) throws IOException {
			this (new FileInputStream(file));
		}

		/**
		 * Consumes and closes the given stream. One pass over the entries records whether
		 * help.html exists and decodes icon.png. A missing or unreadable icon falls back to
		 * DEFAULT_ICON, which the Application constructor sets before any loading starts.
		 */
		public ZipFileContainer(InputStream is) throws IOException {
			super();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			Util.copyStream(is, body);
			_body = body.toByteArray();
			is.close();

			_zfile = new ZipInputStream(new ByteArrayInputStream(_body));
			ZipEntry ze;
			while((ze = _zfile.getNextEntry()) != null) {
				if("help.html".equals(ze.getName()))
					_hasHelp = true;
				else if("icon.png".equals(ze.getName())) {
					try {
						_icon = BitmapFactory.decodeStream(_zfile);
					} catch (Exception e) { }
				}
			}
			_zfile.close();
			
			if(_icon == null)
				_icon = DEFAULT_ICON;
		}

		@Override
		public boolean hasHelp() {
			return _hasHelp;
		}

		@Override
		public Bitmap readBitmap(String path) {
			InputStream is = open(path);
			if(is != null) {
				try {
					return BitmapFactory.decodeStream(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) { }
				}
			}
			return null;
		}
		
		@Override
		public InputStream open(String name) {
			if(name == null) return null;
			// A single leading slash is dropped, so "/icon.png" and "icon.png" name the same
			// entry; an empty name gives null.
			if(name.startsWith("/"))
				name = name.substring(1);
			if(name.isEmpty())
				return null;
			try {
				// Each call rescans from the start of the buffered archive. The returned stream is
				// positioned at the entry's data and replaces the previous _zfile.
				_zfile = new ZipInputStream(new ByteArrayInputStream(_body));
				ZipEntry ze;
				while((ze = _zfile.getNextEntry()) != null)
					if(ze.getName().equals(name))
						return _zfile;
			} catch (IOException e) {
				RSCoreLog.e("Stream fail", e);
			}
			return null;
		}
		
		@Override
		public void close() {
			if(_zfile != null) {
				try {
					_zfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			_zfile = null;
		}

		@Override
		public String getIcon() {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			_icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
			return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
		}
		
		@Override
		protected void delete() {
			close();
			if(_file != null)
				_file.delete();
		}
	}

	/**
	 * Обёртка загруженного в память скрипта
	 *
	 */
	public class ExtensionWraper {
		/**
		 * Null until the bundle's script supplies an instance. isLoaded also needs the instance to
		 * report itself initialized.
		 */
		private CoreExtension _extension;
		private JSONObject _info;
		private ScriptContainer _container;

		public ExtensionWraper(JSONObject info, ScriptContainer container) {
			_info = info;
			_container = container;
			_extension = null;
		}

		/**
		 * A missing Version or Name falls back to 0 or an empty string instead of throwing.
		 */
		public int version() {
			try {
				return _info.getInt("Version");
			} catch (JSONException e) {
				return 0;
			}
		}

		public String name() {
			try {
				return _info.getString("Name");
			} catch (JSONException e) {
				return "";
			}
		}

		public String description() {
			try {
				return _info.getString("Description");
			} catch (JSONException e) {
				return "";
			}
		}

		public boolean isLoaded() {
			return _extension != null && _extension.isInitialized();
		}

		/**
		 * The hash follows the extension name, so wrappers of same-named bundles hash alike.
		 */
		@Override
		public int hashCode() {
			return name().hashCode();
		}
		
		public CoreExtension extension() { return _extension; }
		public ScriptContainer container() { return _container; }
	}

	/**
	 * The first call creates the engine and speaks the text from onInit only if initialization
	 * succeeds. Later calls queue text behind anything already queued.
	 */
	public void say(final String text) {
		if(_tts == null) {
			_tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if(status == TextToSpeech.SUCCESS)
						_tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
				}
			});
			return;
		}
		_tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
	}

	/**
	 * 
	 * @return Драйвер устройств RS:Core
	 */
	public CoreDriver driver() {
		return _driver;
	}

	/**
	 * Деинициализирует загруженные расширения и очищает их список
	 */
	private void deinitializeExtensions() {
		// Only initialized instances are deinitialized, then every entry is dropped, including the
		// built-in one.
		for(ExtensionWraper ew: EXTENSIONS.values())
			if(ew.isLoaded())
				ew._extension.deinitialize();
		EXTENSIONS.clear();
	}

	/**
	 * Освобождает всё, что было создано при запуске: выгружает расширения, убирает уведомление, освобождает звуки
	 */
	public void release() {
		deinitializeExtensions();
		_nm.cancel(NOTIFICATION_ID);
		_soundPool.release();
		if(_tts != null)
			_tts.shutdown();
	}

	/**
	 * 
	 * @return Версия RS:Core
	 */
	public int getAppVersion() {
		return VERSION;
	}
	
	/**
	 * 
	 * @return <code>true</code>, если устройство является iDzor Z3000
	 */
	public boolean isIdzor() {
		return _isIdzor;
	}
	
	/**
	 * Order matters here. Identifiers and version are read, then the icon, notification manager,
	 * vibrator and sound are prepared, and _instance is set before initDriver. Loading extensions
	 * uses DEFAULT_ICON and _nm, and scripts may call getInstance.
	 */
	public Application(Context context) {
		super(context);
		RSCoreLog.d("Obtaining serials");
		checkBrand();
		TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Reads system properties through reflection. On failure or an empty value, the serial
			// falls back to Build.SERIAL and the manufacturer to a fixed name.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getDeclaredMethod("get", String.class);
			SERIAL = (String) get.invoke(null, "persist.sys.product.serialno");
			MANUFACTURER = (String) get.invoke(null, "ro.product.manufacturer");
		} catch (Exception e) {
		}

		if(SERIAL == null || SERIAL.isEmpty())
			SERIAL = Build.SERIAL;

		if(MANUFACTURER == null || MANUFACTURER.isEmpty())
			MANUFACTURER = "ExampleVendor";
		
		RSCoreLog.d("===========");
		RSCoreLog.d("Seraial " + SERIAL);
		// Without permission for the device id the IMEI part stays empty. A null id becomes the
		// text "null" through concatenation.
		String IMEI = "";
		try {
			IMEI = "" + tm.getDeviceId();
		} catch(SecurityException e) { }
		String tmDevice = "" + SERIAL;
		String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The UUID takes the ANDROID_ID hash as its high half. The low half puts the IMEI hash in
		// the upper 32 bits and ORs in the serial hash, which sign-extends across all 64 bits when
		// negative. Adler32 over the UUID text then gives a decimal value from 0 to 4294967295.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)IMEI.hashCode() << 32) | tmDevice.hashCode());
		Adler32 adler = new Adler32(); 
		adler.update(deviceUuid.toString().getBytes());
		DEVICE_ID = String.valueOf(adler.getValue()); 
		RSCoreLog.d("DeviceId " + DEVICE_ID);
        
        // The previous handler is captured once; both handlers below log and then forward to it.
        final Thread.UncaughtExceptionHandler former = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				RSCoreLog.e("Unhandled exception ", ex);
				if(former != null) former.uncaughtException(thread, ex);
			}
		});
        try {
			VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
        
        RSCoreLog.d("Manufacturer " + MANUFACTURER);
        RSCoreLog.d("Version " + VERSION);
        RSCoreLog.d("====================");
		DEFAULT_ICON = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher_default_module_icon)).getBitmap();
		RSFOLDER = new File(Environment.getExternalStorageDirectory(), "RS");
		// Creates the external RS folder if it is missing; reloadScriptFiles scans this same path.
		RSFOLDER.mkdir();

		try {
			RSCoreLog.i("Staring, version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) { }
		
        _nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        _vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        _api = new API();
        // Up to 10 simultaneous streams on the alarm audio stream; beep.wav is loaded once here.
        _soundPool = new SoundPool(10, AudioManager.STREAM_ALARM, 100 );
        try {
			_beepID = _soundPool.load(getResources().getAssets().openFd("beep.wav"), 1);
		} catch (IOException e1) {
			_beepID = 0;
		}

		_instance = this;
		// Логирует необработанные исключения вместе со стеком и передаёт их прежнему обработчику
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				RSCoreLog.e("Error " + ex.getMessage(), ex);
				if(former != null) former.uncaughtException(thread, ex);
			}
		});
		initDriver();
	}

	/**
	 * Driver whose voice device is a stub that is never available or enabled and ignores reads.
	 */
	public class CoreDriver extends DeviceDriver {
		
		public CoreDriver(Context ctx) {
			super(ctx);
		}
		
		@Override
		public HWDevice voice() {
			return new HWDevice() {
				
				@Override
				public void setEnabled(boolean enable) { }
				
				@Override
				public void read(RSEventHandler handler, long code) { }
				
				@Override
				public boolean isEnabled() { return false; }
				
				@Override
				public boolean isAvailable() {
					return false;
				}
			};
		}
	}
}
