/*
 * Both makeText overloads build a toast whose view is a bare TextView, whereas Android inflates a
 * layout that contains one.
 */
package stubs;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for Android's text toast of an app targeting SDK 29 or lower: makeText gives the toast
 * a TextView as its view (Robolectric's own ShadowToast gives it none), and setText updates it.
 * Registered for the start and the tests in src/test/resources/robolectric.properties.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setView(new TextView(context));
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }

    @Override
    @Implementation
    protected void setText(CharSequence text) {
        super.setText(text);
        ((TextView) getView()).setText(text);
    }
}
