/*
 * Robolectric tests of PCUCnapEditActivity driven through PhoneHost. setUp registers fresh
 * call-log and contacts providers, and each test then seeds them if needed. Each test starts the
 * edit screen with startEditScreen, which returns only once both of the screen's queries have
 * answered. The tests then act on views and check text, visibility, toasts, started intents and
 * result codes. The phrase tests run a second activity with startRequestedActivity and deliver its
 * result back with returnResult.
 */
package com.almero.app.voltecnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.almero.isp.ISPComboBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.PhoneHost;
import stubs.PhoneProvider;

@RunWith(RobolectricTestRunner.class)
public class PCUCnapEditActivityTest {
    /**
     * The expected display strings come from PhoneNumberUtils.formatNumber on this value, so they
     * follow the platform's formatting rather than a fixed literal.
     */
    private static final String NUMBER = "01012345677";

    @Before
    public void setUp() {
        PhoneHost.install();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Inserts at the cursor through the input's filters, as a keyboard does. */
    private static void type(Activity activity, String text) {
        EditText input = (EditText) activity.findViewById(R.id.pcu_cnap_edit_input);
        // Replacing from the selection start to its end inserts at the cursor when nothing is
        // selected, and it overwrites a selection when there is one.
        input.getText().replace(input.getSelectionStart(), input.getSelectionEnd(), text);
    }

    /** The contacts provider, keeping the phone-lookup cursor it answers last. */
    public static class LookupProvider extends PhoneProvider {
        static Cursor sLookup;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // Only the phone-lookup answer is kept, so a test can check afterwards that the
            // activity closed that cursor.
            if (uri.getPathSegments().get(0).equals("phone_lookup")) {
                sLookup = cursor;
            }
            return cursor;
        }
    }

    @Test
    public void unknownNumberShowsFormattedNumberAndDefaultImage() throws Exception {
        PCUCnapEditActivity activity = PhoneHost.startEditScreen(NUMBER);
        // With no matching contact, the name line carries the formatted number and the separate
        // number line is gone.
        assertEquals(PhoneNumberUtils.formatNumber(NUMBER), text(activity, R.id.pcu_cnap_edit_name));
        assertEquals(View.GONE, activity.findViewById(R.id.pcu_cnap_edit_number).getVisibility());
        assertEquals(R.drawable.pcu_cnap_default_image_03, shadowOf(((PCUImageView)
                activity.findViewById(R.id.pcu_cnap_edit_photo)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void contactShowsNameNumberAndPhoto() throws Exception {
        // This replaces PhoneProvider for the contacts authority, so it must come before
        // addContact; otherwise the contact would be stored in the database that is no longer
        // queried.
        Robolectric.setupContentProvider(LookupProvider.class, ContactsContract.AUTHORITY);
        PhoneHost.addContact("Kim Minji", NUMBER,
                Files.readAllBytes(Paths.get("stubs/contact_photo.png")));
        PCUCnapEditActivity activity = PhoneHost.startEditScreen(NUMBER);
        assertEquals("Kim Minji", text(activity, R.id.pcu_cnap_edit_name));
        assertEquals(PhoneNumberUtils.formatNumber(NUMBER), text(activity, R.id.pcu_cnap_edit_number));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pcu_cnap_edit_number).getVisibility());
        // The width shows that the photo was decoded from the contact row's bytes rather than
        // taken from the default image.
        assertEquals(96, ((PCUImageView) activity.findViewById(R.id.pcu_cnap_edit_photo))
                .getDrawable().getIntrinsicWidth());
        // The activity must close the lookup cursor once it has read the contact.
        assertTrue(LookupProvider.sLookup.isClosed());
    }

    @Test
    public void typingKeepsSixteenBytesAndCounts() throws Exception {
        PCUCnapEditActivity activity = PhoneHost.startEditScreen(NUMBER);
        type(activity, "abcdefghijklmn");
        // Worked through: the 14 letters take 14 bytes and "가" takes the last 2, reaching 16. "나"
        // would need 18, so only it is dropped and the rest of the insertion is kept.
        type(activity, "가나");
        assertEquals("abcdefghijklmn가", text(activity, R.id.pcu_cnap_edit_input));
        assertEquals(" 16/16 Byte", text(activity, R.id.pcu_cnap_edit_byte_count));
        // At 16 of 16 bytes, even a one-byte letter is refused.
        type(activity, "a");
        assertEquals("abcdefghijklmn가", text(activity, R.id.pcu_cnap_edit_input));
    }

    @Test
    public void lineBreakAndEmojiAreRefusedWithToast() throws Exception {
        PCUCnapEditActivity activity = PhoneHost.startEditScreen(NUMBER);
        String error = activity.getString(R.string.pcu_cnap_toast_text_input_error);
        type(activity, "a\nb");
        // A line break refuses the whole insertion, even the "a" typed before it.
        assertEquals("", text(activity, R.id.pcu_cnap_edit_input));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next assertion prove that a second toast was shown.
        ShadowToast.reset();
        type(activity, "ab\uD83D\uDE00c");
        // An emoji keeps only the text before it: "ab" stays, and the emoji and "c" are dropped.
        assertEquals("ab", text(activity, R.id.pcu_cnap_edit_input));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void comboListsFiveNewestMessagesAndPicksOne() throws Exception {
        for (int i = 1; i <= 6; i++) {
            // Dates run from 1000 to 6000 ms, so msg6 is the newest and msg1 the oldest.
            PhoneHost.addOutgoingCall(NUMBER, "msg" + i, i * 1000L);
        }
        PCUCnapEditActivity activity = PhoneHost.startEditScreen(NUMBER);
        ISPComboBox combo = (ISPComboBox) activity.findViewById(R.id.pcu_cnap_edit_comboBox);
        // Only five of the six calls are listed, newest first: msg6 to msg2.
        assertEquals(5, combo.getCount());
        TextView badge = (TextView) ((ViewGroup) combo.getSelectedView()).getChildAt(1);
        // The view's second child is the count badge, showing the row count.
        assertEquals("5", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        combo.performClick();
        ListPopupWindow dropDown = ShadowListPopupWindow.getLatestListPopupWindow();
        // Idling lets the pop-up's list lay out its rows before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 is the second newest message, msg5.
        assertEquals("msg5", ((TextView) dropDown.getListView().getChildAt(1)).getText().toString());
        dropDown.performItemClick(1);
        assertEquals("msg5", text(activity, R.id.pcu_cnap_edit_input));
        // ISPComboBox dismisses its pop-up on a pick before it hands the row on.
        assertFalse(dropDown.isShowing());
    }

    @Test
    public void countBadgeHiddenForOneRow() throws Exception {
        PhoneHost.addOutgoingCall(NUMBER, "only", 1000L);
        PCUCnapEditActivity activity = PhoneHost.startEditScreen(NUMBER);
        ISPComboBox combo = (ISPComboBox) activity.findViewById(R.id.pcu_cnap_edit_comboBox);
        // With one row the badge is INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE,
                ((ViewGroup) combo.getSelectedView()).getChildAt(1).getVisibility());
    }

    private static Activity openPhrases(Activity activity) throws Exception {
        activity.findViewById(R.id.pcu_cnap_edit_phrase_btn).performClick();
        // The phrase button only requests the activity, so it has to be built here from the
        // pending request.
        Activity phrases = PhoneHost.startRequestedActivity(activity);
        // A person's touch comes well after the screen opens: past ISPList's click interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return phrases;
    }

    @Test
    public void pickedPhraseFillsTheInput() throws Exception {
        PCUCnapEditActivity activity = PhoneHost.startEditScreen(NUMBER);
        Activity phrases = openPhrases(activity);
        assertTrue(phrases instanceof PCUCnapPhraseActivity);
        // The love tab was shown once while the screen opened.
        ((TabHost) phrases.findViewById(R.id.pcu_phrase_tabhost)).setCurrentTabByTag("love");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) phrases.findViewById(R.id.pcu_phrase_listview);
        // Switching to the tab must leave the list's cursor open.
        assertFalse(((CursorAdapter) list.getAdapter()).getCursor().isClosed());
        // Clicks the second row of the love tab.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(Activity.RESULT_OK, shadowOf(phrases).getResultCode());
        // Delivers the phrase screen's result to the edit screen's onActivityResult.
        PhoneHost.returnResult(activity, phrases);
        // The input takes the picked phrase, the second entry of the love array.
        assertEquals(activity.getResources().getStringArray(R.array.pcu_phrase_love_items)[1],
                text(activity, R.id.pcu_cnap_edit_input));
    }

    @Test
    public void closingPhrasesChangesNothing() throws Exception {
        PCUCnapEditActivity activity = PhoneHost.startEditScreen(NUMBER);
        type(activity, "Hi");
        Activity phrases = openPhrases(activity);
        phrases.findViewById(R.id.pcu_phrase_close_btn).performClick();
        assertTrue(phrases.isFinishing());
        // Closing gives RESULT_CANCELED, so the typed "Hi" must survive the returned result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(phrases).getResultCode());
        PhoneHost.returnResult(activity, phrases);
        assertEquals("Hi", text(activity, R.id.pcu_cnap_edit_input));
    }

    @Test
    public void callStartsPrivilegedCallWithMessage() throws Exception {
        PCUCnapEditActivity activity = PhoneHost.startEditScreen(NUMBER);
        type(activity, "Hi");
        activity.findViewById(R.id.pcu_cnap_edit_call_btn).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.CALL_PRIVILEGED", call.getAction());
        // The call goes to the number as dialled, not to its formatted form.
        assertEquals(Uri.parse("tel:" + NUMBER), call.getData());
        // The typed message travels as this extra on the call intent.
        assertEquals("Hi", call.getStringExtra("android.phone.extra.voltecnap"));
        // After starting the call the screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyMessageIsRefusedWithToast() throws Exception {
        PCUCnapEditActivity activity = PhoneHost.startEditScreen(NUMBER);
        activity.findViewById(R.id.pcu_cnap_edit_call_btn).performClick();
        assertEquals(activity.getString(R.string.pcu_cnap_toast_text_empty_error),
                ShadowToast.getTextOfLatestToast());
        // With an empty message no call starts and the screen stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelFinishesCanceled() throws Exception {
        PCUCnapEditActivity activity = PhoneHost.startEditScreen(NUMBER);
        activity.findViewById(R.id.pcu_cnap_edit_cancel_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsErasedUnderTheMask() throws Exception {
        PCUCnapEditActivity activity = PhoneHost.startEditScreen(NUMBER);
        PCUImageView photo = (PCUImageView) activity.findViewById(R.id.pcu_cnap_edit_photo);
        Bitmap drawn = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(),
                Bitmap.Config.ARGB_8888);
        photo.draw(new Canvas(drawn));
        // The corner pixel is fully transparent, which shows the mask erased it.
        assertEquals(0, Color.alpha(drawn.getPixel(0, 0)));
        int image = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.pcu_cnap_default_image_03).getPixel(0, 0);
        // The centre must match the default image's own first pixel, which shows the photo is
        // drawn unchanged there.
        assertEquals(image, drawn.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
    }
}
