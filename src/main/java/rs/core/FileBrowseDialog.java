/*
 * Shows a dialog for picking or naming a .json file, listing writable folders and .json files of
 * the current folder. FileAdapter fills the list and handles taps, moving through folders or
 * copying a file name into the name field. The current folder, adapter and name field are static,
 * so they are shared between show() calls. When OK is pressed, the listener receives the current
 * folder joined with the typed name.
 */
package rs.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class FileBrowseDialog {

	public interface OnFileSelectedListener {
		void onFileSelected(File file, boolean newFile);
	}

	private static class FileAdapter extends ArrayAdapter<File> implements AdapterView.OnItemClickListener {

		/**
		 * Starts at the static _folder, so a new dialog reopens the folder where the last one
		 * ended.
		 */
		public FileAdapter(Context ctx) {
			super(ctx, android.R.layout.simple_list_item_1);
			update(_folder);
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			File file = getItem(position);
			// The ".." entry is recognized by name only; at a folder with no parent, tapping it
			// does nothing.
			if (file.getName().equals("..")) {
				File parent = _folder.getParentFile();
				if (parent != null) {
					update(parent);
				}
			} else if (file.isDirectory()) {
				update(file);
			} else {
				// Tapping a file only fills the name field; the choice is confirmed with OK.
				_fileName.setText(file.getName());
			}

		}

		public void update(File path) {

			_folder = path;

			clear();

			// Every folder except "/" gets a ".." entry first.
			if (!ROOT.equals(path.getPath())) {
				add(new File(".."));
			}

			// listFiles() gives null for a folder that cannot be listed, leaving only "..".
			if (path.listFiles() != null) {

				// Writable folders are listed before .json files.
				for (File file : path.listFiles()) {
					if (file.isDirectory() && file.canWrite()) {
						add(file);
					}
				}

				for (File file : path.listFiles()) {
					if (!file.isDirectory() && file.getName().endsWith(".json")) {
						add(file);
					}
				}

			}

			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			((TextView) v).setText(getItem(position).getName());

			return v;
		}
	}

	/**
	 * Shared by every dialog and changed by each update().
	 */
	private static File _folder = Environment.getExternalStorageDirectory();

	private static final String ROOT = "/";

	private static FileAdapter ADAPTER;
	private static TextView _fileName;

	public static void show(final Context ctx, final OnFileSelectedListener listener, final boolean createNew) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		View content = LayoutInflater.from(ctx).inflate(rs.corelibrary.R.layout.file_browser, null);

		_fileName = (TextView) content.findViewById(rs.corelibrary.R.id.ed_filename);
		// The name field can be edited only when creating a new file, and then starts as
		// "settings.json".
		_fileName.setEnabled(createNew);
		if (createNew) {
			_fileName.setText("settings.json");
		}

		builder.setView(content);
		// A null listener here is replaced in onShow, so OK can stay disabled while the name is
		// empty.
		builder.setPositiveButton(android.R.string.ok, null);

		ListView lv = (ListView) content.findViewById(rs.corelibrary.R.id.lv_folders);

		ADAPTER = new FileAdapter(ctx);

		lv.setAdapter(ADAPTER);
		lv.setOnItemClickListener(ADAPTER);

		final AlertDialog dlg = builder.create();

		dlg.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				// The button exists only once the dialog is shown, hence this is done in onShow.
				final View ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
				ok.setEnabled(!_fileName.getText().toString().isEmpty());

				ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dlg.dismiss();
						// The file is resolved against the folder shown at the moment of the
						// click; createNew is passed on as newFile.
						listener.onFileSelected(new File(_folder, _fileName.getText().toString()), createNew);
					}
				});

				_fileName.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						ok.setEnabled(!s.toString().isEmpty());
					}
				});
			}
		});

		dlg.show();
	}
}
