/*
 * Shows a tabbed list of suggested CNAP display phrases and returns the tapped phrase to the
 * caller. onCreate loads three string arrays into three in-memory cursors, then builds three tabs
 * that all share one ListView, and onTabChanged swaps the matching cursor into the single adapter.
 * Tapping a row sets RESULT_OK with the row's text in the "cnap" extra and finishes, while the
 * close button finishes without setting a result. onDestroy detaches the adapter and closes the
 * three cursors that setPhraseCursor built.
 */
package com.almero.app.voltecnap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * CNAP 표시 문구를 추천해 주는 Activity
 */
public class PCUCnapPhraseActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        TabHost.OnTabChangeListener {

    private static final String LOG_TAG = PCUCnapPhraseActivity.class.getSimpleName();

    private ListView mListView;
    private TabHost mTabHost;

    private MatrixCursor mGeneralCursor;
    private MatrixCursor mLoveCursor;
    private MatrixCursor mFunCursor;

    /**
     * One adapter serves all three tabs; only the cursor behind it changes.
     */
    private PhraseListAdapter mListAdapter;
    /**
     * Scratch array for setPhraseCursor; once that method returns it still holds the fun items.
     */
    private String[] mPhraseItems;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.pcu_cnap_phrase_activity);
        
        mListView = (ListView)findViewById(R.id.pcu_phrase_listview);
        mListView.setOnItemClickListener(this);

        mListAdapter = new PhraseListAdapter(this);
        mListView.setAdapter(mListAdapter);
        // The cursors must exist before the tab switches below, because onTabChanged swaps them
        // into the adapter.
        setPhraseCursor();
        
        mTabHost = (TabHost)findViewById(R.id.pcu_phrase_tabhost);
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);
        setupTab(new TextView(this), "general");
        setupTab(new TextView(this), "love");
        setupTab(new TextView(this), "fun");

        // switch away and back so onTabChanged fires for the first tab
        mTabHost.setCurrentTab(1);
        mTabHost.setCurrentTab(0);
        
        Button closeButton = (Button)findViewById(R.id.pcu_phrase_close_btn);
        closeButton.setOnClickListener(this);
    }

    public void onDestroy() {
        super.onDestroy();

        // Detach the adapter from the cursor it shows, and close all three cursors before the
        // cursor fields are cleared.
        mListAdapter.changeCursor(null);
        mGeneralCursor.close();
        mLoveCursor.close();
        mFunCursor.close();
        mGeneralCursor = null;
        mLoveCursor = null;
        mFunCursor = null;
    }

    private void setPhraseCursor() {
        // CursorAdapter needs the "_id" column, and bindView reads "label" as column index 1.
        mGeneralCursor = new MatrixCursor(new String[]{"_id", "label"});
        mLoveCursor = new MatrixCursor(new String[]{"_id", "label"});
        mFunCursor = new MatrixCursor(new String[]{"_id", "label"});

        mPhraseItems = getResources().getStringArray(R.array.pcu_phrase_general_items);
        for (int i = 0; i < mPhraseItems.length; i++) {
            // Ids start at 1, so a 3-item array gives the rows (1, first), (2, second) and (3,
            // third).
            mGeneralCursor.addRow(new Object[]{i + 1, mPhraseItems[i]});
        }

        mPhraseItems = getResources().getStringArray(R.array.pcu_phrase_love_items);
        for (int i = 0; i < mPhraseItems.length; i++) {
            mLoveCursor.addRow(new Object[]{i + 1, mPhraseItems[i]});
        }

        mPhraseItems = getResources().getStringArray(R.array.pcu_phrase_fun_items);
        for (int i = 0; i < mPhraseItems.length; i++) {
            mFunCursor.addRow(new Object[]{i + 1, mPhraseItems[i]});
        }
    }

    private void setupTab(final View view, final String tag) {
        // An unknown tag keeps this empty caption.
        String caption = "";
        if (tag.equals("general")) {
            caption = getString(R.string.pcu_cnap_phrase_general);
        } else if (tag.equals("love")) {
            caption = getString(R.string.pcu_cnap_phrase_love);
        } else if (tag.equals("fun")) {
            caption = getString(R.string.pcu_cnap_phrase_fun);
        }
        TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
        View tabView = createTabView(mTabHost.getContext(), caption);
        spec.setIndicator(tabView);
        // Every tab shows the same ListView, so switching tabs changes only what the list holds.
        spec.setContent(R.id.pcu_phrase_listview);
        mTabHost.addTab(spec);
    }

    private View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.pcu_cnap_phrase_tab_view, null);
        TextView tv = (TextView) view.findViewById(R.id.pcu_cnap_phrase_tab_textview);
        tv.setText(text);
        return view;
    }

    public final class PhraseListAdapter extends CursorAdapter { 
        private LayoutInflater mInflater; 

        public PhraseListAdapter(Context context) { 
            // Starts with no cursor and no auto-requery; a cursor arrives only through
            // swapCursor when a tab is selected.
            super(context, null, false);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        }

        public View newView(Context context, Cursor cursor, ViewGroup group) { 
            // Inflating against group without attaching gives the row layout params suited to the
            // list.
            return mInflater.inflate(R.layout.pcu_cnap_phrase_list, group, false); 
        }

        public void bindView(View view, Context context, Cursor cursor) {
            TextView text = (TextView)view.findViewById(R.id.pcu_phrase_list_text);
            // Column 1 is "label", the phrase text.
            text.setText(cursor.getString(1));
        } 
    }

    @Override
    public void onTabChanged(String tabId) {
        // Any tag other than "general" or "love" shows the fun phrases. swapCursor leaves the
        // previous tab's cursor open, so returning to that tab shows it again.
        if (tabId.equals("general")) {
            mListAdapter.swapCursor(mGeneralCursor);
        } else if (tabId.equals("love")) {
            mListAdapter.swapCursor(mLoveCursor);
        } else {
            mListAdapter.swapCursor(mFunCursor);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        Intent intent = new Intent();
        // The tapped row view itself is read as a TextView, and its text goes back under the
        // "cnap" extra.
        intent.putExtra("cnap", ((TextView)view).getText());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        // Only the close button is registered here, so a click ends the screen without setResult
        // and the caller receives RESULT_CANCELED.
        finish();
    }
}
