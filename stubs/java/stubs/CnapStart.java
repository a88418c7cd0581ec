/*
 * Runs the edit screen in the Korean locale from system properties. It seeds a contact and earlier
 * calls, then plays each step one second after the last. After each step it prints any toast,
 * every started intent, and either the finishing result or the screen.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.almero.app.voltecnap.PCUCnapEditActivity;
import com.almero.app.voltecnap.R;
import com.almero.isp.ISPComboBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start: plays the dialer and the touch screen under Robolectric, and prints what the screen
 * shows. Run with mvn -q test -Dtest=CnapStart and the properties below (README):
 * number (dialled), contact (a contact with that number and stubs/contact_photo.png as its photo),
 * sent (CNAP messages of earlier outgoing calls, "|" between them, the newest first) and steps
 * (";" between them): type:TEXT, pick:N, phrase:TAB:N, phrase-close, call, cancel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class CnapStart {
    private PCUCnapEditActivity mActivity;

    @Test
    public void run() throws Exception {
        String number = System.getProperty("number", "01012345678");
        PhoneHost.install();
        if (!System.getProperty("contact", "").isEmpty()) {
            PhoneHost.addContact(System.getProperty("contact"), number,
                    Files.readAllBytes(Paths.get("stubs/contact_photo.png")));
        }
        String[] sent = System.getProperty("sent", "").split("\\|");
        for (int i = 0; i < sent.length; i++) {
            if (!sent[i].isEmpty()) {
                // The first message gets the latest date; with three messages the dates are
                // 180000, 120000 and 60000 ms.
                PhoneHost.addOutgoingCall(number, sent[i], (sent.length - i) * 60000L);
            }
        }
        mActivity = PhoneHost.startEditScreen(number);
        System.out.println("== dialer starts the edit screen for " + number);
        printScreen();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty() || mActivity.isFinishing()) {
                continue;
            }
            System.out.println("== " + step);
            // A person's touch comes a while after the last one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            int toasts = ShadowToast.shownToastCount();
            runStep(step.split(":", 3));
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("  toast:   " + ShadowToast.getTextOfLatestToast());
            }
            for (Intent i; (i = shadowOf(mActivity).getNextStartedActivity()) != null; ) {
                System.out.println("  started: " + i.getAction() + " " + i.getData()
                        + (i.getExtras() == null ? "" : " " + i.getExtras()));
            }
            if (mActivity.isFinishing()) {
                System.out.println("  finished with result " + resultName(mActivity));
            } else {
                printScreen();
            }
        }
    }

    private void runStep(String[] step) throws Exception {
        if (step[0].equals("type")) {
            EditText input = (EditText) mActivity.findViewById(R.id.pcu_cnap_edit_input);
            input.getText().replace(input.getSelectionStart(), input.getSelectionEnd(), step[1]);
        } else if (step[0].equals("pick")) {
            mActivity.findViewById(R.id.pcu_cnap_edit_comboBox).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(
                    Integer.parseInt(step[1]));
        } else if (step[0].startsWith("phrase")) {
            mActivity.findViewById(R.id.pcu_cnap_edit_phrase_btn).performClick();
            Activity phrases = PhoneHost.startRequestedActivity(mActivity);
            System.out.println("  opened:  " + phrases.getClass().getSimpleName());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (step[0].equals("phrase-close")) {
                phrases.findViewById(R.id.pcu_phrase_close_btn).performClick();
            } else {
                ((TabHost) phrases.findViewById(R.id.pcu_phrase_tabhost)).setCurrentTabByTag(step[1]);
                shadowOf(Looper.getMainLooper()).idle();
                ListView list = (ListView) phrases.findViewById(R.id.pcu_phrase_listview);
                System.out.println("  tab " + step[1] + ": " + rows((BaseAdapter) list.getAdapter(), list));
                int row = Integer.parseInt(step[2]);
                list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
            }
            Intent result = shadowOf(phrases).getResultIntent();
            System.out.println("  phrases finished with result " + resultName(phrases)
                    + (result == null ? "" : " " + result.getExtras()));
            PhoneHost.returnResult(mActivity, phrases);
        } else if (step[0].equals("call")) {
            mActivity.findViewById(R.id.pcu_cnap_edit_call_btn).performClick();
        } else if (step[0].equals("cancel")) {
            mActivity.findViewById(R.id.pcu_cnap_edit_cancel_btn).performClick();
        } else {
            System.out.println("  unknown step");
        }
    }

    private void printScreen() {
        View numberLine = mActivity.findViewById(R.id.pcu_cnap_edit_number);
        int photo = shadowOf(((ImageView) mActivity.findViewById(
                R.id.pcu_cnap_edit_photo)).getDrawable()).getCreatedFromResId();
        ISPComboBox combo = (ISPComboBox) mActivity.findViewById(R.id.pcu_cnap_edit_comboBox);
        // With no rows there is no selected view, so the badge is reported as hidden.
        View badge = combo.getCount() == 0 ? null
                : ((ViewGroup) combo.getSelectedView()).getChildAt(1);
        System.out.println("  name:    " + text(R.id.pcu_cnap_edit_name));
        System.out.println("  number:  " + (numberLine.getVisibility() == View.VISIBLE
                ? text(R.id.pcu_cnap_edit_number) : "(hidden)"));
        System.out.println("  photo:   " + (photo > 0 ? "default "
                + mActivity.getResources().getResourceEntryName(photo) : "contact's photo"));
        System.out.println("  input:   \"" + text(R.id.pcu_cnap_edit_input) + "\" counter:"
                + text(R.id.pcu_cnap_edit_byte_count));
        System.out.println("  recent:  " + rows((BaseAdapter) combo.getAdapter(), combo) + ", count badge "
                + (badge != null && badge.getVisibility() == View.VISIBLE
                        ? ((TextView) badge).getText() : "hidden"));
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private static String rows(BaseAdapter adapter, ViewGroup parent) {
        StringBuilder rows = new StringBuilder("[");
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getDropDownView(i, null, parent);
            rows.append(i == 0 ? "" : " | ").append(((TextView) row).getText());
        }
        return rows.append("]").toString();
    }

    private static String resultName(Activity activity) {
        return shadowOf(activity).getResultCode() == Activity.RESULT_OK
                ? "RESULT_OK" : "RESULT_CANCELED";
    }
}
