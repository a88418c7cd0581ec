/*
 * A Spinner that replaces the platform's pop-up with its own ListPopupWindow anchored to itself.
 * performClick opens that pop-up only after setShowPopup(true) and only when the adapter has rows.
 * The pop-up gets its rows from DropDownAdapter, which forwards every call to the Spinner's
 * current adapter. A picked row closes the pop-up and goes to the listener from
 * setOnDropDownItemSelectedListener, so the Spinner's own selection is left to that listener.
 */
package com.almero.isp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

/**
 * The collapsed box shows the adapter's view of the selected row. A tap opens its own drop-down,
 * which lists every row through the adapter's getDropDownView and hands a picked row to the
 * drop-down listener.
 */
public class ISPComboBox extends Spinner implements AdapterView.OnItemClickListener {
	private ListPopupWindow mDropDown;
	/**
	 * False until setShowPopup(true) is called, so taps open nothing by default.
	 */
	private boolean mShowPopup = false;
	private AdapterView.OnItemClickListener mDropDownItemSelectedListener;

	public ISPComboBox(Context context) {
		this(context, null);
	}

	public ISPComboBox(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.spinnerStyle);
	}

	public ISPComboBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDropDown = new ListPopupWindow(context);
		mDropDown.setAnchorView(this);
		// Modal so the pop-up takes focus while it is shown.
		mDropDown.setModal(true);
		mDropDown.setOnItemClickListener(this);
	}

	public void setShowPopup(boolean showPopup) {
		mShowPopup = showPopup;
	}

	public void setOnDropDownItemSelectedListener(AdapterView.OnItemClickListener listener) {
		mDropDownItemSelectedListener = listener;
	}

	public void setDropDownBackgroundResource(int resId) {
		mDropDown.setBackgroundDrawable(getContext().getDrawable(resId));
	}

	public void hideDropDown() {
		mDropDown.dismiss();
	}

	/**
	 * ISPComboBoxAdapter shows the row count beside the collapsed row when this is true.
	 */
	public boolean getCountVisibility() {
		// Fixed at true, so the adapter always shows the count.
		return true;
	}

	@Override
	public boolean performClick() {
		if (mShowPopup && getCount() > 0) {
			// A new adapter is made on each opening, so the pop-up reflects the rows the Spinner's
			// adapter has at that moment.
			mDropDown.setAdapter(new DropDownAdapter());
			mDropDown.show();
		}
		// Reports the click as handled even when nothing opens, and never calls super, so the
		// Spinner's own pop-up never appears.
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The pop-up is dismissed before the listener runs, so the listener sees it already
		// closed.
		hideDropDown();
		if (mDropDownItemSelectedListener != null) {
			mDropDownItemSelectedListener.onItemClick(parent, view, position, id);
		}
	}

	/**
	 * Builds the drop-down rows with the combo box adapter's drop-down views.
	 */
	private class DropDownAdapter extends BaseAdapter {
		public int getCount() {
			return getAdapter().getCount();
		}

		public Object getItem(int position) {
			return getAdapter().getItem(position);
		}

		public long getItemId(int position) {
			return getAdapter().getItemId(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return getAdapter().getDropDownView(position, convertView, parent);
		}
	}
}
