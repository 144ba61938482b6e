package rs.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import rs.core.R;
import rs.core.ui.Settings;

/**
 * Раздел экрана настроек: заголовок (R.id.lbl_caption) и скрываемые подробности (R.id.v_details).
 * Нажатие на заголовок открывает раздел через Settings#showProps.
 */
public abstract class SettingsProps extends LinearLayout implements View.OnClickListener {
	private View _header;
	private View _details;

	public SettingsProps(Context context) {
		super(context);
	}

	public SettingsProps(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout must contain lbl_caption and v_details, else NullPointerException.
		_header = findViewById(R.id.lbl_caption);
		_details = findViewById(R.id.v_details);
		_header.setOnClickListener(this);
		// Sections start collapsed.
		showDetails(false);
	}

	/**
	 * Показывает или скрывает подробности раздела
	 * @param show <code>true</code>, чтобы показать
	 */
	public void showDetails(boolean show) {
		_details.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public boolean isDetailsShown() {
		return _details.getVisibility() == View.VISIBLE;
	}

	/**
	 * Открывает этот раздел (остальные разделы экрана закрываются)
	 */
	protected void open() {
		// Outside Settings no one collapses the other sections, so this one just expands.
		if(getContext() instanceof Settings)
			((Settings) getContext()).showProps(this);
		else
			showDetails(true);
	}

	@Override
	public void onClick(View v) {
		// Inside Settings a click on an open section closes it with showProps(null). Elsewhere a
		// click always expands, so there it never collapses.
		if(isDetailsShown() && getContext() instanceof Settings)
			((Settings) getContext()).showProps(null);
		else
			open();
	}

	/**
	 * Сохраняет введённые значения
	 * @return <code>false</code>, если введённые значения неверны и ничего не сохранено
	 */
	public abstract boolean store();
}
