/*
 * Base adapter for a combo box that shows each row with an optional count of all rows beside it.
 * newView wraps the subclass's view in a horizontal LinearLayout and adds a count TextView as its
 * second child. bindView fills the subclass's view and then sets that count from getCount.
 * Subclasses supply the cursor-free newView, newDropDownView, bindView and bindDropDownView, and
 * they read row data from the adapter's cursor, which is moved to the row before each bind.
 */
package com.almero.isp;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract public class ISPComboBoxAdapter extends CursorAdapter {
	private ISPComboBox mComboBox;
	private Resources mISPRes;
	public ISPComboBoxAdapter(ISPComboBox comboBoxView, Cursor c, boolean autoRequery) {
        super(comboBoxView.getContext(), c, autoRequery);
        // Throws a RuntimeException when the caller's package or class is not accepted by
        // ISPResources.
        mISPRes = ISPResources.getISPResources(comboBoxView.getContext());
        mComboBox = comboBoxView;
    }

	abstract public View newView(ViewGroup parent);
	abstract public View newDropDownView(ViewGroup parent);
	
	abstract public void bindView(View view);
	abstract public void bindDropDownView(View view);

	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // With no valid cursor nothing is built and null is returned.
        if (mDataValid) {
        	// The subclass binds without a cursor argument, so the cursor must sit on the row
        	// first.
        	mCursor.moveToPosition(position);
        	if (convertView == null) {
        		view = newDropDownView(parent);
        	} else {
        		view = convertView;
        	}
        	bindDropDownView(view);
        }
        return view;
    }
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewGroup.LayoutParams lp1 = new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT);
		// A LinearLayout is horizontal by default, so the subclass view and the count sit side by
		// side.
		LinearLayout ll = new LinearLayout(mContext);
		ll.setLayoutParams(lp1);
		ll.setDuplicateParentStateEnabled(true);

		// Passing ll as the parent lets the subclass give its view LinearLayout.LayoutParams,
		// which the cast below requires.
		View view = newView(ll);
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
        // Zero width with weight 1 gives the subclass view all the width the count does not use.
        lp.width = 0;
        lp.weight = 1f;
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        view.setLayoutParams(lp);
        view.setDuplicateParentStateEnabled(true);
        ll.addView(view);
        
        TextView tv = new TextView(mContext);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        tv.setLayoutParams(lp);
        tv.setDuplicateParentStateEnabled(true);
        // text color state list from the com.almero.isp.res package
        tv.setTextColor(mISPRes.getColorStateList(2131099650));
        // Size 14 is in scaled pixels, the default unit.
        tv.setTextSize(14);

    	// With the count turned off it is GONE from the start, and bindView keeps it that way.
    	if (!mComboBox.getCountVisibility()) {
    		tv.setVisibility(View.GONE);
    	}
    	ll.addView(tv);
    	
    	return ll;
	}
	
	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		return newDropDownView(parent);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindView(view);
		int count = getCount();
		// The count shows only when there is more than one row; with 3 rows it reads "3".
		// INVISIBLE keeps the view's space; with the count turned off it stays GONE as newView set it.
		if (count > 1 && mComboBox.getCountVisibility()) {
			((TextView)((ViewGroup)view).getChildAt(1)).setText(count + "");
			((ViewGroup)view).getChildAt(1).setVisibility(View.VISIBLE);
		} else {
			((ViewGroup)view).getChildAt(1).setVisibility(
					mComboBox.getCountVisibility() ? View.INVISIBLE : View.GONE);
		}
	}
}
