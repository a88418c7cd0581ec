/*
 * List view that drops item clicks arriving within 500 ms of the last accepted one, and that
 * accepts two extra choice-mode values. setChoiceMode maps mode 4 to multiple choice, and mode 5
 * to multiple choice with drag mode and no indicator. It fills in a default indicator drawable
 * from the shared resource package and passes the mapped mode on to ListView.
 */
package com.almero.isp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ISPList extends ListView {
	private int mClickInterval = 500;
	private long mClickTime;
	private Drawable mIndicator;
	private Resources mISPRes;
	private boolean mDragMode = false;
	
	public ISPList(Context context) {
		this(context, null);
	}

	public ISPList(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public ISPList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mISPRes = ISPResources.getISPResources(context);
	}
	
	@Override
    public boolean performItemClick(View view, int position, long id) {
		// ignore clicks that follow the previous one within mClickInterval
		long uptime = SystemClock.uptimeMillis();
		if (uptime < mClickTime + mClickInterval) {
			return false;
		} else {
			mClickTime = uptime;
		}
            	
		return super.performItemClick(view, position, id);
    }
	
    public void setChoiceMode(int choiceMode) {
    	setChoiceMode(choiceMode, null);
    }
    
	public void setChoiceMode(int choiceMode, Drawable indicatorDrawable) {
		switch (choiceMode) {
		case ListView.CHOICE_MODE_SINGLE:
			if (indicatorDrawable == null) {
				// drawable from the com.almero.isp.res package
				indicatorDrawable = mISPRes.getDrawable(2130837616);
			}
			break;
		case 4:
			choiceMode = ListView.CHOICE_MODE_MULTIPLE;
			// fall through
		case ListView.CHOICE_MODE_MULTIPLE:
			if (indicatorDrawable == null) {
				// drawable from the com.almero.isp.res package
				indicatorDrawable = mISPRes.getDrawable(2130837603);
			}
			break;
			
		case 5:
			choiceMode = ListView.CHOICE_MODE_MULTIPLE;
			mDragMode = true;
			indicatorDrawable = null;
			break;
			
		default:
			// Any other mode, including none, clears checked items, and the indicator stays
			// whatever was passed, possibly null.
			clearChoices();
		}
		setIndicator(indicatorDrawable);

		// This compares against the mapped mode, so the list is laid out and redrawn only when the
		// mode really changes. It runs before ListView takes the new mode.
		if (getChoiceMode() != choiceMode) {
			layoutChildren();
			invalidateViews();
		}
		super.setChoiceMode(choiceMode);
	}
	
	public void setIndicator(Drawable indicatorDrawable) {
		mIndicator = indicatorDrawable;
	}
}
