/*
 * Lets the user write a short caller-name message, capped at 16 bytes in EUC-KR, then places a
 * call to the number given in the "number" extra with that message attached. On start,
 * LogQueryHandler runs two async queries. A contact lookup fills the name, number and photo
 * header. A call-log query supplies up to five recent outgoing messages to the combo box for
 * reuse. The edit box is checked before each change by PCUCnapInputFilter and after it by
 * CNAPTextWatcher, and the phrase button brings back a picked message through onActivityResult.
 */
package com.almero.app.voltecnap;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.isp.ISPComboBox;
import com.almero.isp.ISPComboBoxAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class PCUCnapEditActivity extends Activity implements View.OnClickListener,
			AdapterView.OnItemClickListener {
	private static final String LOG_TAG = PCUCnapEditActivity.class.getSimpleName();

    // Query tokens: recent outgoing CNAP messages and contact lookup for the number
    private static final int QUERY_TOKEN = 0;
    private static final int QUERY_MATCH_TOKEN = 1;

    private TextView mNameText;
    private TextView mNumberText;
    private TextView mByteCount;
    private EditText mMessageText;
    private ImageView mPhraseButton;
    private ISPComboBox mComboBox;
    private ComboBoxAdapter mComboBoxAdapter;

    private String mNumber;
    private String mName;

    private LogQueryHandler mLogQueryHandler;
    private Toast mToast;

    /**
     * Column 3, "cnap", holds the message text that ComboBoxAdapter and onItemClick read by index,
     * so the order of this array must be kept.
     */
    private final String[] PROJECTION = {
            CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.NUMBER,
            "cnap"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setCloseOnTouchOutside(false);
        setContentView(R.layout.pcu_cnap_edit_activity);

        Intent intent = getIntent();
        // The queries and the call intent all use this value, and it is not checked here;
        // isRealNumber and choosePhoto both handle null.
        mNumber = intent.getStringExtra("number");

        mNameText = (TextView) findViewById(R.id.pcu_cnap_edit_name);
    	mNumberText = (TextView) findViewById(R.id.pcu_cnap_edit_number);
        mByteCount = (TextView) findViewById(R.id.pcu_cnap_edit_byte_count);
        mMessageText = (EditText) findViewById(R.id.pcu_cnap_edit_input);
        mMessageText.addTextChangedListener(new CNAPTextWatcher()); 
        // Each edit is limited to 16 bytes once encoded as EUC-KR, and line breaks are rejected;
        // CNAPTextWatcher counts bytes with the same charset and limit, so the two must change
        // together.
        mMessageText.setFilters(new InputFilter[] {new PCUCnapInputFilter(this, "euc-kr", 16)});
        mMessageText.requestFocus();
        mMessageText.setNextFocusRightId(R.id.pcu_cnap_edit_comboBox);
        mComboBox = (ISPComboBox) findViewById(R.id.pcu_cnap_edit_comboBox);
        mComboBox.setOnDropDownItemSelectedListener(this);
        mComboBox.setShowPopup(true);
        mComboBox.setNextFocusLeftId(R.id.pcu_cnap_edit_input);
        mComboBox.setDropDownBackgroundResource(R.drawable.dialog_dropdown_list_bg_dark);
        // The adapter starts with no cursor and is filled when the call-log query completes.
        mComboBoxAdapter = new ComboBoxAdapter(mComboBox);
        mComboBox.setAdapter(mComboBoxAdapter);
        mPhraseButton = (ImageView) findViewById(R.id.pcu_cnap_edit_phrase_btn);
        mPhraseButton.setNextFocusRightId(R.id.pcu_cnap_edit_input);
        mPhraseButton.setOnClickListener(this);
        findViewById(R.id.pcu_cnap_edit_call_btn).setOnClickListener(this);
        findViewById(R.id.pcu_cnap_edit_cancel_btn).setOnClickListener(this);

        mLogQueryHandler = new LogQueryHandler(getContentResolver());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pending queries are cancelled first so a restart does not deliver two results for one
        // token; both queries rerun on every start, refreshing the header and the list.
        mLogQueryHandler.cancelOperation(QUERY_MATCH_TOKEN);
        mLogQueryHandler.cancelOperation(QUERY_TOKEN);
        mLogQueryHandler.startQuery(QUERY_MATCH_TOKEN, null, Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber)),
                new String[] {"_id", "display_name", "photo_id", "number"}, null, null, null);
        // Selects outgoing calls that carried a message; the LIMIT is appended to the sort order
        // string, giving the five newest rows.
        String where = CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE + " AND " + "cnap" + " IS NOT NULL";
        mLogQueryHandler.startQuery(QUERY_TOKEN, null, CallLog.Calls.CONTENT_URI,
                PROJECTION, where, null, CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT 5");
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug_Msg("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The drop-down popup is closed whenever the activity leaves the foreground.
        mComboBox.hideDropDown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug_Msg("onDestroy");
        // The adapter lets go of the call-log cursor, and queries that have not yet run are
        // cancelled so no result reaches this destroyed activity.
        mComboBoxAdapter.changeCursor(null);
        mLogQueryHandler.cancelOperation(QUERY_TOKEN);
        mLogQueryHandler.cancelOperation(QUERY_MATCH_TOKEN);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        	case R.id.pcu_cnap_edit_cancel_btn:
        		setResult(RESULT_CANCELED);
        		finish();
        		break;
        	case R.id.pcu_cnap_edit_call_btn:
        		String cnap_message = mMessageText.getText().toString();
        		// An empty message shows a toast and keeps the screen open; a call is placed only
        		// for a non-empty message.
        		if (TextUtils.isEmpty(cnap_message)) {
        			showToast(R.string.pcu_cnap_toast_text_empty_error);
        		} else {
        			// The message goes with the call intent under the voltecnap extra; the
        			// activity then reports RESULT_OK and closes once the call is handed off.
        			Intent callIntent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", mNumber, null));
        			callIntent.putExtra("android.phone.extra.voltecnap", cnap_message);
    		        startActivity(callIntent);
    		        setResult(RESULT_OK);
    		        finish();
        		}
        		break;
        	case R.id.pcu_cnap_edit_phrase_btn:
        		// onActivityResult reads the picked phrase for request code 0.
        		Intent intent = new Intent("android.intent.action.VOLTE_CNAP_PHRASE");
    			startActivityForResult(intent, 0);
    			break;
    		default:
    			break;
        }
    }

    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {

        // The position indexes the adapter's cursor, and column 3 is the cnap column from
        // PROJECTION; the chosen message replaces the input and then goes through the input filter
        // and the watcher.
        Cursor cursor = (Cursor)mComboBoxAdapter.getItem(position);

        if (cursor != null) {
        	mMessageText.setText(cursor.getString(3));
        	mMessageText.setSelection(mMessageText.length());
        	// The combo box returns to entry 0 after each pick; the guard avoids selecting in an
        	// empty list.
        	if (mComboBox.getCount() > 0)
        		mComboBox.setSelection(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the text as it is; a RESULT_OK reply is expected to carry the
        // "cnap" extra.
        if (resultCode != RESULT_OK) return;
    	switch (requestCode) {
	    	case 0:
		        mMessageText.setText(data.getStringExtra("cnap"));
		        mMessageText.setSelection(mMessageText.length());
	    		break;
    		default:
    			break;
    	}
    }

    private static int getDefaultImgResId(long photoNumber) {
        // Example: photo number 7 gives index 2 and the third image; choosePhoto returns 0 to 9,
        // so the index stays within 0..4.
        int index = (int) (photoNumber % 5);
        int[] icon_array = new int[] {
        	R.drawable.pcu_cnap_default_image_01,
        	R.drawable.pcu_cnap_default_image_02,
        	R.drawable.pcu_cnap_default_image_03,
        	R.drawable.pcu_cnap_default_image_04,
        	R.drawable.pcu_cnap_default_image_05
    	};
        return icon_array[index];
    }

    /**
     * Returns the number's last character as a digit, or 0 when the number is null, empty or ends
     * in a non-digit; a number ending in 7 gives 7, and one ending in '#' gives 0.
     */
    private static int choosePhoto(String number) {
        int photoNumber = 0;
        if (!TextUtils.isEmpty(number)) {
            String strNumber = number.substring(number.length() - 1);
            String digits = "0123456789";
            if (digits.contains(strNumber)) {
                try {
                	photoNumber = Integer.parseInt(strNumber);
                } catch (NumberFormatException nfe) {
                }
            }
        }
        return photoNumber;
    }

    /**
     * Returns null when person_id is negative, when no photo stream opens, or when the bytes do
     * not decode; the true flag asks for the high-resolution photo when one exists, and the stream
     * is always closed in finally.
     */
    private Drawable getContactPhoto(long person_id) {
    	Drawable contactPhoto = null;

    	if (person_id >= 0) {
            InputStream photoDataStream = null;
            try {
            	photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
                		getContentResolver(),
                		ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person_id),
                		true);
            } catch (Exception e) {
            	Log.e(LOG_TAG, "Error opening photo input stream", e);
            }
            if (photoDataStream != null) {
            	try {
            		Bitmap bitmapPhoto = BitmapFactory.decodeStream(photoDataStream);
            		if (bitmapPhoto != null) {
            			contactPhoto = new BitmapDrawable(getResources(), bitmapPhoto);
            		}
            	} finally {
            		try {
    					photoDataStream.close();
    				} catch (IOException e) {
    					Log.e(LOG_TAG, "Unable to close input stream.", e);
    				}
            	}
            }
    	}
    	return contactPhoto;
    }

    /**
     * Shows the cnap column of each call-log row both in the closed box and in its drop-down; the
     * cursor comes from changeCursor in onQueryComplete.
     */
    private final class ComboBoxAdapter extends ISPComboBoxAdapter {
        private LayoutInflater mInflater;

        public ComboBoxAdapter(ISPComboBox comboBox) {
            super(comboBox, null, false);
            mInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(ViewGroup parent) {
            return mInflater.inflate(R.layout.pcu_cnap_loglist_adapater, parent,
                    false);
        }

        @Override
        public View newDropDownView(ViewGroup parent) {
            return mInflater.inflate(R.layout.pcu_cnap_loglist_adapater, parent,
                    false);
        }

        @Override
        public void bindView(View view) {
            ((TextView)view.findViewById(R.id.pcu_cnap_loglist_label))
                    .setText(getCursor().getString(3));
        }

        @Override
        public void bindDropDownView(View view) {
            bindView(view);
        }
    }

    /**
     * Runs both lookups on a worker thread and delivers the results to onQueryComplete on the
     * thread that created it, here the UI thread, where the views are updated.
     */
    private final class LogQueryHandler extends AsyncQueryHandler {
        public LogQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected Handler createHandler(Looper looper) {
            return new CatchingWorkerHandler(looper);
        }

        @Override
        protected synchronized void onQueryComplete(int token, Object cookie, Cursor cursor) {
        	// Results arriving after finish() are closed and ignored.
        	if (isFinishing()) {
        		if (cursor != null) {
        			cursor.close();
        		}
                return;
            }

            // The adapter takes over the call-log cursor, so it is not closed here; setting the
            // adapter again makes the combo box rebuild from the new rows.
            if (token == QUERY_TOKEN) {
            	mComboBoxAdapter.changeCursor(cursor);
            	mComboBox.setAdapter(mComboBoxAdapter);
            } else if (token == QUERY_MATCH_TOKEN) {
            	long person_id = -1;
            	Drawable contactPhoto = null;
        		// A number that fails isRealNumber skips the lookup rows, so it always gets a
        		// default image and the bare number.
        		if (isRealNumber(mNumber)) {
        			if (cursor != null) {
            			cursor.moveToPosition(-1);
            			// Each matching contact overwrites the one before, so the last row decides
            			// the id, photo and name; a photo is decoded for every row along the way.
            			while (cursor.moveToNext()) {
            				person_id = cursor.getLong(0);
            				contactPhoto = getContactPhoto(person_id);
            				mName = cursor.getString(1);
            			}
            		}
        		}
        		if (cursor != null) {
        			cursor.close();
        		}
        		// A default image chosen by the number's last digit is used when no contact
        		// matched (id stays -1) or the contact has no photo.
        		if (person_id > 0 && contactPhoto != null) {
        			((PCUImageView) findViewById(R.id.pcu_cnap_edit_photo)).setImageDrawable(contactPhoto);
        		} else {
        			((PCUImageView) findViewById(R.id.pcu_cnap_edit_photo)).setImageResource(
	        				getDefaultImgResId(choosePhoto(mNumber)));
        		}
        		// With a name, the name line shows it and the number line shows the formatted
        		// number; without one, the formatted number moves to the name line and the number
        		// line is hidden.
        		if (!TextUtils.isEmpty(mName)) {
        			mNameText.setText(mName);
                	mNumberText.setText(PhoneNumberUtils.formatNumber(mNumber));
        		} else {
        			mNameText.setText(PhoneNumberUtils.formatNumber(mNumber));
        			mNumberText.setVisibility(View.GONE);
        		}
            }
        }

        /**
         * Disk I/O, full-database and corrupt-database errors in a query are logged here instead
         * of ending the worker thread, and that query then delivers no result.
         */
        protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public CatchingWorkerHandler(Looper looper) {
                super(looper);
            }
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                } catch (SQLiteDiskIOException e) {
                    Log.w(LOG_TAG, "Exception on background worker thread", e);
                } catch (SQLiteFullException e) {
                    Log.w(LOG_TAG, "Exception on background worker thread", e);
                } catch (SQLiteDatabaseCorruptException e) {
                    Log.w(LOG_TAG, "Exception on background worker thread", e);
                }
            }
        }
    }

    private boolean isRealNumber(String number) {
    	// True for any non-empty number except one that is exactly two characters long and starts
    	// with '-'.
    	return (number != null && number.length() > 0 && (number.length() != 2 || number.charAt(0) != '-'));
    }

    private void showToast(int textid) {
		// One toast is reused, so quick repeated errors replace its text instead of stacking new
		// toasts.
		if (mToast == null) {
			mToast = Toast.makeText(this, textid, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(textid);
		}
		mToast.getView().setBackgroundResource(R.drawable.pt_toast_frame_holo_dark);
		mToast.show();
	}

	/**
	 * Updates the byte counter, recolors the whole text when the byte count crosses 16, and cuts
	 * the text at the first character outside the Basic Multilingual Plane.
	 */
	private class CNAPTextWatcher implements TextWatcher {
		private int mPrevByteLength;

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	
        }

        public void afterTextChanged(Editable s) {
        	int curLength = 0;
    		try {
        		// If EUC-KR were unsupported, curLength would stay 0 and the counter would not be
        		// updated.
        		curLength = s.toString().getBytes("euc-kr").length;
				mByteCount.setText(String.format(" %s/%s Byte", curLength, 16));
			} catch (UnsupportedEncodingException e) {
			}
    		// Spans are added only when the count crosses the limit: going from 16 or fewer bytes
    		// to more applies a fixed highlight color, and going back to 16 or fewer applies the
    		// current text color; for example, 15 to 17 bytes adds the highlight and 17 to 18 adds
    		// nothing.
    		if (mPrevByteLength <= 16 && curLength > 16) {
    			mMessageText.getText().setSpan(new ForegroundColorSpan(0xFF509D9D), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		} else if (curLength <= 16 && mPrevByteLength > 16) {
    			mMessageText.getText().setSpan(new ForegroundColorSpan(mMessageText.getCurrentTextColor()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		} 
    		// Kept so the next change can tell whether the limit was crossed.
    		mPrevByteLength = curLength;

    		// Cut the text before the first supplementary character
    		String resultString = s.toString();	
            int i = 0;
            while (true) {                                           
                if (i >= resultString.length()) break; 
                if (TextUtils.isEmpty(resultString)) break;
            	// Index i moves one char at a time, so a surrogate pair is first met at its high
            	// surrogate, where codePointAt returns the full supplementary code point.
            	if (Character.isSupplementaryCodePoint(resultString.codePointAt(i))) {
            		showToast(R.string.pcu_cnap_toast_text_input_error);
            		resultString = resultString.substring(0, i);          
	                // setText fires this watcher again on the shortened text, which recomputes the
	                // count and mPrevByteLength; returning at once stops the scan of the replaced
	                // string.
	                mMessageText.setText(resultString);                                       
	                mMessageText.setSelection(mMessageText.getText().toString().length());
	    			return;		
    			}
                i++;
            }
        }
    }

    private void Debug_Msg(String aMsg) {
        Log.d(LOG_TAG, aMsg);
    }
}
