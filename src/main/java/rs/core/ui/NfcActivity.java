/*
 * Captures NFC tags while in the foreground and either writes a write map to the tag (MIFARE
 * Classic or NfcV) or hands the tag to the bound core service. onCreate binds the service, and tag
 * intents arrive in onNewIntent, which stores them with setIntent and calls
 * CoreConnector.onIntent. onServiceConnected also calls onIntent, so the intent that launched the
 * activity is handled once the core interface is available. The write map comes from the WRITE_MAP
 * launch extra or from the core's nfcWriteMap and is cached in _map. After writing, the result
 * goes to nfcWriteDone and the activity finishes.
 */
package rs.core.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import rs.core.CoreInterface;
import rs.core.R;
import rs.core.Utils;
import rs.core.api.RSCoreLog;

public class NfcActivity extends Activity {

	/**
	 * Intent extra key holding the XML write map; onIntent reads it only when the intent is not a
	 * tag discovery.
	 */
	public final static String WRITE_MAP = "WMap";
	private NfcAdapter mAdapter;
	private PendingIntent mPendingIntent;
	private CoreConnector CORE_CONNECTION = new CoreConnector();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// SINGLE_TOP makes dispatched tags reach onNewIntent of this running instance instead of
		// starting a new activity.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		// Binding is asynchronous; onServiceConnected runs onIntent, so the launch intent is
		// processed only after _core is set.
		bindService(Utils.CORE_SERVICE_INTENT, CORE_CONNECTION, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
		// While resumed, tag and tech discoveries go to this activity ahead of other apps; no
		// tech-list filter is given.
		mAdapter.enableForegroundDispatch(this, mPendingIntent, new IntentFilter[] { filter }, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unbindService(CORE_CONNECTION);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onIntent reads getIntent(), so it must be replaced here or the old launch intent would
		// be handled again.
		setIntent(intent);
		CORE_CONNECTION.onIntent();
	}

	private class CoreConnector implements ServiceConnection {
		private CoreInterface _core;
		private WriteMap _map;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_core = CoreInterface.Stub.asInterface(service);
			onIntent();
		}

		/**
		 * Returns null on success and the error instead of throwing; the first supported tech in
		 * the tag's tech list decides the write path.
		 */
		private Exception writeMifare(Tag tag, WriteMap map) {
			for (String tech : tag.getTechList()) {
				if (MifareClassic.class.getName().equals(tech)) {
					MifareClassic mfc = MifareClassic.get(tag);
					try {
						mfc.connect();
						for (int i = 0; i < map.DATA.size(); i++) {
							int sec = map.DATA.keyAt(i);
							// Only sectors 0..15 are written, each addressed as four blocks at sec
							// * 4.
							if (sec >= 16) {
								continue;
							}
							SparseArray<byte[]> ba = map.DATA.valueAt(i);
							RSCoreLog.i("Writing sector " + sec + " blocks " + ba.size());
							// The key is read from the field _map; onIntent passes that same
							// object as map.
							if (mfc.authenticateSectorWithKeyA(sec, _map.KEY)) {
								RSCoreLog.i("Authed with key " + Utils.dump(_map.KEY));
								for (int j = 0; j < ba.size(); j++) {
									int bnum = ba.keyAt(j);
									RSCoreLog.i("Writing block " + bnum);
									// Block ids are relative to the sector, e.g. sector 2 block 1
									// is absolute block 9; ids 4 and up are skipped.
									if (bnum >= 4) {
										continue;
									}
									byte b1[] = ba.valueAt(j);
									// Short data is overlaid on the current block: with 4 bytes
									// given, bytes 0..3 are replaced and bytes 4..15 keep what was
									// read.
									if (b1.length < 16) {
										RSCoreLog.i("Verifing  block " + (sec * 4 + bnum));
										byte[] b2 = mfc.readBlock(sec * 4 + bnum);
										if (b2 == null) {
											b2 = new byte[16];
										}
										for (int k = 0; k < b1.length; k++) {
											b2[k] = b1[k];
										}
										b1 = b2;
									}
									mfc.writeBlock(sec * 4 + bnum, b1);
								}
							} else {
								// A failed authentication stops all later sectors; the catch below
								// closes the tag and returns this error.
								throw new Exception("Ошибка авторизации сектора " + sec);
							}
						}
						mfc.close();
						return null;
					} catch (Exception error) {
						RSCoreLog.e("Tag write error", error);
						try {
							mfc.close();
						} catch (IOException e) {
						}
						return error;
					}
				}
				if (NfcV.class.getName().equals(tech)) {
					try {
						NfcV ntag = NfcV.get(tag);
						// Addressed "write single block" request: flags, command, UID (2..9), block number (10), data (11..14)
						byte[] req = new byte[] { 0b00100000, 0x21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
						System.arraycopy(tag.getId(), 0, req, 2, 8);
						ntag.connect();
						for (int i = 0; i < map.DATA.size(); i++) {
							int sec = map.DATA.keyAt(i);
							// Each sector id is used as the NfcV block number, and only that
							// sector's block 0 entry is sent.
							byte[] data = map.DATA.get(sec).get(0);
							if (data == null) {
								return new Exception("Размер сектора 1 блок");
							}
							req[10] = (byte) (sec & 0xff);
							// Data is cut or zero-padded to 4 bytes, e.g. 2 bytes fill req[11..12]
							// and req[13..14] become 0.
							for (int j = 0; j < 4; j++) {
								if (data.length <= j) {
									req[11 + j] = 0;
								} else {
									req[11 + j] = data[j];
								}
							}
							byte[] res = ntag.transceive(req);
							// The first response byte is the flags byte; any nonzero value is
							// reported as a write error with that code.
							if (res[0] != 0) {
								return new Exception("Ошибка записи. Код " + res[0]);
							}
						}
						ntag.close();
						return null;
					} catch (Exception e) {
						RSCoreLog.e("NfcV write error", e);
						return e;
					}
				}
			}
			// Reached when no entry in the tech list is MifareClassic or NfcV.
			return new Exception(getString(R.string.card_not_supported));
		}

		public void onIntent() {
			// getIntent() is the intent passed to onNewIntent once a new tag has arrived.
			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(getIntent().getAction()) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction())) {
				try {
					Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
					// The map is fetched from the core only when no WRITE_MAP extra supplied one
					// earlier.
					if (_map == null) {
						String map = _core.nfcWriteMap();
						if (map != null) {
							_map = new WriteMap(map);
						}
					}

					if (_map != null) {
						// Upper-case hex UID, e.g. bytes 0x04, 0xA1 give "04A1", matching the
						// upper-cased ID from the map.
						String id = "";
						for (byte b : tag.getId()) {
							id += String.format("%02X", b);
						}
						// A map without an id accepts any tag; a different tag is ignored and the
						// activity stays open for another.
						if (_map.ID == null || _map.ID.equals(id)) {
							Exception error = writeMifare(tag, _map);
							// A null message tells the core the write succeeded.
							_core.nfcWriteDone(id, error == null ? null : error.getLocalizedMessage());
							if (error == null) {
								Toast.makeText(NfcActivity.this, R.string.nfc_wrote, Toast.LENGTH_LONG).show();
							}
							finish();
						}
					} else {
						// With no write map the tag is only forwarded to the core.
						_core.fireNfc(tag);
						finish();
					}

				} catch (RemoteException e) {
				}
			} else if (getIntent().hasExtra(WRITE_MAP)) {
				// Writing waits until a tag arrives; this only stores the map.
				_map = new WriteMap(getIntent().getStringExtra(WRITE_MAP));

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		/**
		 * Parsed write map: DATA maps sector id to block id to bytes, KEY stays the default MIFARE
		 * key unless a key element sets it, and ID is an optional UID filter.
		 */
		private class WriteMap {
			SparseArray<SparseArray<byte[]>> DATA = new SparseArray<SparseArray<byte[]>>();
			byte[] KEY = MifareClassic.KEY_DEFAULT;
			String ID;

			public WriteMap(String map) {
				try {
					XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
					xpp.setInput(new ByteArrayInputStream(map.getBytes()), "utf-8");
					int eventType = xpp.getEventType();
					// 0 ignores text, 1 stores text as block data, 2 stores it as the key; reset
					// after every text event.
					int mode = 0;
					int blockId = -1;
					SparseArray<byte[]> block = null;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							if ("tag".equals(xpp.getName())) {
								ID = xpp.getAttributeValue(null, "id");
								if (ID != null) {
									ID = ID.toUpperCase();
								}
							} else if ("sector".equals(xpp.getName())) {
								int sectorId = Integer.parseInt(xpp.getAttributeValue(null, "id"));
								// Repeated sector elements with the same id merge into one entry.
								block = DATA.get(sectorId);
								if (block == null) {
									block = new SparseArray<byte[]>();
									DATA.put(sectorId, block);
								}
							} else if ("key".equals(xpp.getName())) {
								mode = 2;
							} else if ("block".equals(xpp.getName())) {
								blockId = Integer.parseInt(xpp.getAttributeValue(null, "id"));
								mode = 1;
							}
							break;
						case XmlPullParser.TEXT:
							if (mode != 0) {
								// Comma-separated values, decimal or 0x-prefixed hex, masked to 8
								// bits: "0x1F,255,16" gives 0x1F, 0xFF, 0x10.
								String data[] = xpp.getText().split(",");
								byte[] buff = new byte[data.length];
								for (int i = 0; i < data.length; i++) {
									String val = data[i];
									int scale = 10;
									if (val.startsWith("0x")) {
										scale = 16;
										val = val.substring("0x".length());
									}
									buff[i] = (byte) (Integer.parseInt(val, scale) & 0xff);
								}
								if (mode == 1) {
									block.put(blockId, buff);
								} else {
									KEY = buff;
								}
							}
							mode = 0;
							break;
						}
						eventType = xpp.next();
					}
				} catch (Exception e) {
					Log.d("RSCore", "Parse error", e);
				}
			}
		}
	}
}
