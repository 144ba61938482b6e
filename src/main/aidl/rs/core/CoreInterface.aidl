package rs.core;

import android.content.Intent;
import android.nfc.Tag;
import rs.core.data.ScriptResult;

interface CoreInterface
{
	boolean isSymbologyEnabled(int index);
	void setSymbologyEnabled(int index, boolean state);
	String callExtension(String functionWithExtension, String args);
	String getExtensions();
	boolean isExtensionsLoaded();
	void reloadExtensions();
	void fireNfc(in Tag tag);
	String getDeviceModel();
	void showExtensionSettings(String ext);
	void unloadExtension(String ext);
	byte[] readFile(String ext, String name);
	boolean isDeviceAvailable(String deviceName);
	boolean isDeviceEnable(String deviceName);
	void setDeviceEnabled(String deviceName, boolean enable);
	void subscribe(String name);
	void unsubscribe(String name);
	String availableDevices();
	Intent getResultIntent(String extName);
	void nfcWrite(String data);
	String nfcWriteMap();
	void nfcWriteDone(String block, String data);
	String getDeviceId();
	String getDeviceSerial();
	boolean setNFCKey(String key);
	void executeScenario(String scenario);
	void executeScenarioWithResult(String scenario, ScriptResult user);
}
