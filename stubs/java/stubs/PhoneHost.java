/*
 * Registers PhoneProvider for both authorities and installs the resource package information,
 * replacing any earlier registration for each test.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.CursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.almero.app.voltecnap.PCUCnapEditActivity;
import com.almero.app.voltecnap.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Plays the phone and the dialer under Robolectric: installs the ISP resource package that the
 * build makes from stubs/isp-res (target/isp-res.apk), registers PhoneProvider as the call log and
 * contacts providers, fills them, and starts the edit screen as the dialer does.
 */
public final class PhoneHost {
    private PhoneHost() {}

    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.almero.isp.res";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = new File("target/isp-res.apk").getAbsolutePath();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
    }

    public static void addContact(String name, String number, byte[] photo) {
        ContentValues values = new ContentValues();
        // Number and photo go straight onto the contact row, whereas the public contacts provider
        // keeps them in separate data rows.
        values.put("display_name", name);
        values.put("number", number);
        values.put(ContactsContract.Contacts.Photo.PHOTO, photo);
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                ContactsContract.Contacts.CONTENT_URI, values);
    }

    public static void addOutgoingCall(String number, String cnap, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put("cnap", cnap);
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                CallLog.Calls.CONTENT_URI, values);
    }

    /**
     * Starts the edit screen with the dialled number and idles the main looper until both of its
     * queries have answered.
     */
    public static PCUCnapEditActivity startEditScreen(String number) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PCUCnapEditActivity.class).putExtra("number", number);
        PCUCnapEditActivity activity =
                Robolectric.buildActivity(PCUCnapEditActivity.class, intent).setup().get();
        TextView name = (TextView) activity.findViewById(R.id.pcu_cnap_edit_name);
        Spinner combo = (Spinner) activity.findViewById(R.id.pcu_cnap_edit_comboBox);
        for (int waited = 0; TextUtils.isEmpty(name.getText())
                || ((CursorAdapter) combo.getAdapter()).getCursor() == null; waited++) {
            if (waited == 1000) {
                throw new AssertionError("the edit screen's queries did not answer");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Runs the activity that the caller's pending startActivityForResult resolves to through the
     * package manager, as the system does.
     */
    public static Activity startRequestedActivity(Activity caller) throws ClassNotFoundException {
        Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
        ActivityInfo info = caller.getPackageManager().resolveActivity(request, 0).activityInfo;
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
                new Intent(request).setClassName(info.packageName, info.name)).setup().get();
    }

    /**
     * Hands the finished callee's result back to the caller's onActivityResult.
     */
    public static void returnResult(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }
}
