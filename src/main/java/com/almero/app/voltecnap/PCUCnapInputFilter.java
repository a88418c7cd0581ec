/*
 * Limits an EditText to a maximum number of bytes in a given charset, and blocks any change that
 * holds a line break, with a toast. For each edit, filter builds the text the change would produce
 * and measures it with getByteLength. A change under the limit is kept as typed; at or over the
 * limit, the inserted text is cut to its longest prefix that still fits, and the change is dropped
 * when no prefix fits. It returns "" to block, null to accept, and a prefix of the source to
 * accept part of it.
 */
package com.almero.app.voltecnap;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

public class PCUCnapInputFilter implements InputFilter {
	private static final String LOG_TAG = PCUCnapInputFilter.class.getSimpleName();

    private Context mContext;
	private String mCharset;
	private int mMaxByte;
	private Toast mToast;

	public PCUCnapInputFilter(Context context, String charset, int maxByte) {
		mContext = context;
		mCharset = charset;
		mMaxByte = maxByte;
	}

	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		for(int i=start; i< end; i++) {
			if(source.charAt(i) == '\n' || source.charAt(i) == '\r') {
				showToast(R.string.pcu_cnap_toast_text_input_error);
				return "";
			}
		}

		Debug_Msg("start=" + start + ", end=" + end
				+ ", dstart=" + dstart + ", dend=" + dend);

		Debug_Msg("source=" + source + ", source.length()=" + source.length()
				+ ", dest=" + dest + ", dest.length()="+ dest.length());

		// expectStr is the text after the edit: dest before dstart, then the new source range,
		// then dest after dend.
		String expectStr = new String();
		expectStr += dest.subSequence(0, dstart);
		expectStr += source.subSequence(start, end);
		expectStr += dest.subSequence(dend, dest.length());

		Debug_Msg("getByteLength(expectStr)=" + getByteLength(expectStr));

		//return EMPTY STRING if block, otherwise partial acceptable or not changed text
		int keepOriginal = 0;
		int i = mMaxByte;

		// Below the limit, keepOriginal becomes the expected byte count, which is then compared
		// against end-start.
		if(mMaxByte > getByteLength(expectStr)) {
			keepOriginal = getByteLength(expectStr);
		} else if(getByteLength(expectStr) >= mMaxByte) {
			Debug_Msg("source.toString().length()=" + source.toString().length());

			keepOriginal = source.toString().length();

			String temp = new String();
			temp += dest.subSequence(0, dstart);
			temp += source.subSequence(start, start + keepOriginal);
			temp += dest.subSequence(dend, dest.length());

			if(getByteLength(temp) > mMaxByte) {
				// Shortens the inserted part one char at a time from its end; with a 16-byte
				// limit, dest holding 14 bytes and "ab" plus a two-byte Hangul syllable typed, 18
				// bytes fails, dropping the syllable gives 16, and "ab" is returned.
				for(i = keepOriginal; i > 0; i--) {
					Debug_Msg("for()...i=" + i);

					String tempSub = new String();

					tempSub += dest.subSequence(0, dstart);
					tempSub += source.subSequence(start, start + i);
					tempSub += dest.subSequence(dend, dest.length());

					if(getByteLength(tempSub) <= mMaxByte) {
						Debug_Msg("result...i=" + i);
						keepOriginal = i;
						break;
					}
				}
				// No prefix fits, so keepOriginal still holds the full length and is reset to
				// block the edit.
				if(keepOriginal == source.toString().length()) {
					keepOriginal = 0;
				}
			}
		}
		Debug_Msg("keepOriginal=" + keepOriginal);

		if(keepOriginal <= 0) {
			return "";
		} else if (keepOriginal >= (end-start)) {
			return null;
		} else {
			if(keepOriginal > 0 && i == mMaxByte && mMaxByte - keepOriginal > source.toString().length()) {
				keepOriginal = source.toString().length();
			}
			return source.subSequence(start, start + keepOriginal);
		}
	}

	private int getByteLength(String aText) {
		int result = 0;

		try {
			// An unsupported charset leaves the result at 0 bytes.
			result = aText.getBytes(mCharset).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	private void showToast(int textid) {
		// One toast is reused, so repeated rejections update its text instead of stacking new
		// toasts.
		if (mToast == null) {
			mToast = Toast.makeText(mContext, textid, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(textid);
		}
		mToast.getView().setBackgroundResource(R.drawable.pt_toast_frame_holo_dark);
		mToast.show();
	}

    private void Debug_Msg(String aMsg) {
        Log.d(LOG_TAG, aMsg);
    }
}
