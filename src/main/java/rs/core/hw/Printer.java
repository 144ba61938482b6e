/*
 * Prints through a driver chosen from a static registry and configured from the PRINTERS table,
 * and provides a screen for managing that table. open looks up a row by the default flag or by
 * name and builds the driver class registered for its DRV value. It fills a config from the row's
 * CONFIG JSON and keeps the driver only if it opens; print calls then go to that driver and return
 * 0 while none is open. UI lists the rows through a cursor adapter. Its long-press menu
 * test-prints, edits, sets the default or deletes, and its config dialog inserts or updates rows.
 */
package rs.core.hw;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.HashMap;
import java.util.Map;

import rs.core.Application;
import rs.core.DB;
import rs.core.R;
import rs.core.Utils;
import rs.core.ui.views.PrinterConfig;

import settings.AppSettings;

public class Printer implements CorePrinter {

	/**
	 * Maps a driver name to a printer class. A stored printer whose DRV value was never registered
	 * here cannot be opened.
	 */
	public static Map<String, Class<? extends IPrinter>> SUPPORTED_DEVICES = new HashMap<String, Class<? extends IPrinter>>();

	protected Context _context;

	private IPrinter _printer;

	/**
	 * Registering the same name again replaces its class.
	 */
	public static void registerPrinterType(String drv, Class<? extends IPrinter> prnClz) {
		SUPPORTED_DEVICES.put(drv, prnClz);
	}

	public Printer(Context ctx) {
		_context = ctx;
	}

	@Override
	public boolean open() {
		SQLiteDatabase db = DB.getInstance(_context).getReadableDatabase();
		// Only the first row with IS_DEFAULT=1 is used; with none, the method returns false.
		Cursor c = db.query("PRINTERS", null, "IS_DEFAULT=1", null, null, null, null);
		try {
			if (c.moveToFirst()) {
				return this.open(c.getString(c.getColumnIndex("NAME")));
			}
		} finally {
			c.close();
		}
		return false;
	}

	@Override
	public int printBarcode(String code, String type) {
		// Unknown or null types fall back to CODE_128 at 72 pixels, while PDF417 gets 140 and QR
		// gets 280.
		BarcodeFormat t = BarcodeFormat.CODE_128;
		int w = 72;
		if ("ean13".equalsIgnoreCase(type)) {
			t = BarcodeFormat.EAN_13;
		} else if ("ean8".equalsIgnoreCase(type)) {
			t = BarcodeFormat.EAN_8;
		} else if ("code39".equalsIgnoreCase(type)) {
			t = BarcodeFormat.CODE_39;
		} else if ("code93".equalsIgnoreCase(type)) {
			t = BarcodeFormat.CODE_93;
		} else if ("upca".equalsIgnoreCase(type) || "upc".equalsIgnoreCase(type)) {
			t = BarcodeFormat.UPC_A;
		} else if ("pdf417".equalsIgnoreCase(type)) {
			t = BarcodeFormat.PDF_417;
			w = 140;
		} else if ("qr".equalsIgnoreCase(type) || "qrcode".equalsIgnoreCase(type)) {
			t = BarcodeFormat.QR_CODE;
			w = 280;
		}
		try {
			// The bitmap is square, w by w, so "qr" yields a 280 by 280 image.
			Bitmap image = Utils.encodeAsBitmap(code, t, w, w);
			// Returns the driver's print result, or 0 when encoding gives no image or throws.
			return image == null ? 0 : printImage(image);
		} catch (WriterException e) {
			return 0;
		}
	}

	private static IPrinter createPrinter(String name, Context ctx) {
		try {
			Class<? extends IPrinter> cls = Printer.SUPPORTED_DEVICES.get(name);
			if (cls == null) {
				return null;
			}
			// A registered class needs a public constructor taking a Context; any reflection or
			// constructor failure yields null.
			return cls.getConstructor(Context.class).newInstance(ctx);
		} catch (Exception e) {
			return null;
		}
	}

	public static BasePrinterConfig createConfigFor(String name) {
		Class<? extends IPrinter> cls = Printer.SUPPORTED_DEVICES.get(name);
		if (cls == null) {
			return null;
		}
		BasePrinterConfig cfg = IPrinter.createConfigFor(cls);
		// DRIVER records which registry entry the config belongs to; new rows later save it into
		// the DRV column.
		cfg.DRIVER = name;
		return cfg;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	public boolean open(String printerName) {
		SQLiteDatabase db = DB.getInstance(_context).getReadableDatabase();
		Cursor c = db.query("PRINTERS", null, "NAME=?", new String[] { printerName }, null, null, null);
		try {
			if (c.moveToFirst()) {
				String drv = c.getString(c.getColumnIndex("DRV"));
				IPrinter prn = createPrinter(drv, _context);
				BasePrinterConfig cfg = createConfigFor(drv);
				// Both lookups use the same DRV value, so an unregistered name makes both fail.
				if (prn == null || cfg == null) {
					return false;
				}
				// The stored JSON overrides the config's defaults before the driver sees it.
				AppSettings.loadFromJson(cfg, c.getString(c.getColumnIndex("CONFIG")));
				if (prn.open(cfg)) {
					// The new driver replaces the current one only after it opens; on failure the
					// previous driver stays in place.
					_printer = prn;
					return true;
				}
			}
		} finally {
			c.close();
		}
		return false;
	}

	@Override
	public boolean close() {
		if (_printer == null) {
			return true;
		}
		// The reference is dropped even when the driver's close reports failure.
		boolean res = _printer.close();
		_printer = null;
		return res;
	}

	@Override
	public int printLine(String string) {
		// With no open driver, printing does nothing and returns 0; printImage follows the same
		// rule.
		return _printer == null ? 0 : _printer.printLine(string);
	}

	@Override
	public int printImage(Bitmap bitmap) {
		return _printer == null ? 0 : _printer.printImage(bitmap);
	}

	/**
	 * The bound view must contain R.id.v_listview and R.id.v_add, and this object stores itself as
	 * that view's tag.
	 */
	public static class UI implements android.view.View.OnClickListener, DialogInterface.OnShowListener {

		private Context _ctx;
		private View v;
		private PrinterConfig _cfgWindow;
		private AlertDialog _dialog;
		/**
		 * _holder and _config record which row the dialog is editing; both null mean a new printer
		 * is being added.
		 */
		private PrinterAdapter ADAPTER;
		private BasePrinterConfig _config;
		private PrinterAdapter.Holder _holder;

		private class PrinterAdapter extends BaseAdapter {

			private Cursor c;
			private LayoutInflater _infalter;

			private class Holder {

				/**
				 * Each list row gets one holder, stored as the row's tag so getView can reuse it.
				 */
				public Holder(View v) {
					v.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							PopupMenu popup = new PopupMenu(_ctx, v);
							MenuInflater inflater = new MenuInflater(_ctx);
							inflater.inflate(R.menu.printer_menu, popup.getMenu());
							popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem item) {
									switch (item.getItemId()) {
									case R.id.mi_test_print:
										Printer prn = null;
										// Uses the application's shared printer when an
										// application instance exists, otherwise a standalone one.
										// Either way it opens the named printer, prints a test
										// line and a blank line, and closes it.
										if (Application.getInstance() != null) {
											prn = Application.getInstance().driver().printer();
										} else {
											prn = new Printer(_ctx);
										}
										if (prn.open(_name)) {
											prn.printLine("Тестовая печать");
											prn.printLine(" ");
											prn.close();
										}
										break;
									case R.id.mi_edit:
										_holder = PrinterAdapter.Holder.this;
										_config = cfg;
										_cfgWindow.setConfig(cfg);
										_cfgWindow.setName(_name);
										_dialog.show();
										break;
									case R.id.mi_set_default:
										SQLiteDatabase db = DB.getInstance(_ctx).getWritableDatabase();
										ContentValues v = new ContentValues();
										// Every row is cleared first and only then is the chosen
										// name set, so only that name remains marked as default.
										v.put("IS_DEFAULT", 0);
										db.update("PRINTERS", v, null, null);
										v.put("IS_DEFAULT", 1);
										db.update("PRINTERS", v, "NAME=?", new String[] { _name });
										ADAPTER.refresh();
										break;
									case R.id.mi_delete:
										db = DB.getInstance(_ctx).getWritableDatabase();
										// Rows are matched by name. Deleting the default row
										// leaves no default, after which open() returns false.
										db.delete("PRINTERS", "NAME=?", new String[] { _name });
										ADAPTER.refresh();
										break;
									}
									return true;
								}
							});
							popup.show();
							return true;
						}
					});
					v.setTag(this);
					t1 = (TextView) v.findViewById(android.R.id.text1);
					t2 = (TextView) v.findViewById(android.R.id.text2);
				}

				private BasePrinterConfig cfg = new BasePrinterConfig();
				private TextView t1;
				private TextView t2;
				private String _name;

				public void update(int pos) {
					// getItem moves the adapter's single shared cursor, so its values must be read
					// before another position is requested.
					Cursor c = getItem(pos);
					_name = c.getString(0);
					t1.setText(_name);
					// Columns are read by position from the full-table query: column 0 is used as
					// the name, 2 as the default flag and 3 as the config JSON.
					if (c.getInt(2) == 1) {
						t1.setTypeface(Typeface.DEFAULT_BOLD);
					} else {
						t1.setTypeface(Typeface.DEFAULT);
					}
					AppSettings.loadFromJson(cfg, c.getString(3));
					t2.setText(cfg.DRIVER + " на " + cfg.ADDRESS);
				}

				/**
				 * Saves the dialog's current config rather than this holder's cfg, and matches the
				 * row by its old name, so a rename updates the same row.
				 */
				public void store(String name) {
					ContentValues v = new ContentValues();
					v.put("CONFIG", AppSettings.store(_config, _ctx).toString());
					v.put("NAME", name);
					v.put("DRV", _config.DRIVER);
					SQLiteDatabase db = DB.getInstance(_ctx).getWritableDatabase();
					db.update("PRINTERS", v, "NAME=?", new String[] { _name });
				}

			}

			public PrinterAdapter() {
				c = DB.getInstance(_ctx).getReadableDatabase().query("PRINTERS", null, null, null, null, null, null);
				_infalter = LayoutInflater.from(_ctx);
			}

			public int getCount() {
				return c.getCount();
			}

			@Override
			public Cursor getItem(int position) {
				// Steps from the first row on every call, so the cost grows with the position; an
				// empty cursor is returned unmoved.
				if (c.moveToFirst()) {
					while (position-- > 0) {
						c.moveToNext();
					}
				}
				return c;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = _infalter.inflate(android.R.layout.two_line_list_item, parent, false);
					// The Holder constructor stores itself as the view's tag, which the next line
					// reads back.
					new Holder(convertView);
				}
				Holder h = (Holder) convertView.getTag();
				h.update(position);
				return convertView;
			}

			public void refresh() {
				// requery reloads the same cursor in place before the list is told to redraw.
				c.requery();
				notifyDataSetChanged();
			}
		}

		public UI(View v) {
			this.v = v;
			_ctx = v.getContext();
			v.setTag(this);
			ADAPTER = new PrinterAdapter();
			ListView lv = (ListView) v.findViewById(R.id.v_listview);
			lv.setAdapter(ADAPTER);
			v.findViewById(R.id.v_add).setOnClickListener(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(_ctx);
			_cfgWindow = (PrinterConfig) LayoutInflater.from(_ctx).inflate(R.layout.printer_config, null, false);
			builder.setView(_cfgWindow);
			// The listener is null here. onShow swaps in this object's click handler, so the
			// dialog stays open until the form's store succeeds.
			builder.setPositiveButton(android.R.string.ok, null);

			_dialog = builder.create();
			_dialog.setOnShowListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.v_add:
				_holder = null;
				_config = null;
				_cfgWindow.setName(_ctx.getString(R.string.new_printer));
				_cfgWindow.setConfig(_config);
				_dialog.show();
				break;
			case android.R.id.button1:
				if (_cfgWindow.store()) {
					_dialog.dismiss();
					// _config is null only on the add path, and that decides between insert and
					// update.
					boolean nw = _config == null;
					_config = _cfgWindow.getConfig();
					ContentValues values = new ContentValues();
					values.put("CONFIG", AppSettings.store(_config, _ctx).toString());
					if (nw) {
						values.put("NAME", _cfgWindow.getName());
						// The first printer added becomes the default: with 0 rows IS_DEFAULT is
						// 1, otherwise it is 0.
						values.put("IS_DEFAULT", ADAPTER.getCount() > 0 ? 0 : 1);
						values.put("DRV", _config.DRIVER);
						DB.getInstance(_ctx).getWritableDatabase().insert("PRINTERS", null, values);
					} else {
						_holder.store(_cfgWindow.getName());
					}
					ADAPTER.refresh();
				}

				break;
			}
		}

		@Override
		public void onShow(DialogInterface dialog) {
			// Runs on every show, once the button exists. Replacing the button's listener stops
			// the dialog from dismissing itself on click.
			_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
		}
	}

}
