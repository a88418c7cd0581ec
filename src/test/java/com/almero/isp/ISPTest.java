/*
 * Robolectric tests of two ISP library parts. ISPResources hands out the ISP resource package only
 * to listed callers, and callerIn and InCallScreen make a context report another package name.
 * ISPList ignores an item click that comes within its interval of the previous one. Its
 * setChoiceMode maps modes and sets a private indicator drawable, which the tests read by
 * reflection. setUp installs the resource package through PhoneHost before each test.
 */
package com.almero.isp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.phone.InCallScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import stubs.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class ISPTest {
    private Context mContext;

    @Before
    public void setUp() {
        PhoneHost.install();
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * The wrapper keeps the application's resources and services but reports the given package
     * name, so ISPResources sees a different caller.
     */
    private static Context callerIn(Context base, final String packageName) {
        return new ContextWrapper(base) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    @Test
    public void listedCallersGetTheIspResourcePackage() {
        // The dialer's package is accepted, and a resource id is then read from the ISP package.
        assertNotNull(ISPResources.getISPResources(callerIn(mContext, "com.android.dialer"))
                .getColorStateList(0x7f060002));
        Activity inCall = Robolectric.buildActivity(InCallScreen.class).get();
        // For com.android.phone the in-call screen activity is accepted.
        assertNotNull(ISPResources.getISPResources(inCall).getDrawable(0x7f020070));
    }

    @Test
    public void unlistedCallersAreRefused() {
        assertThrows(RuntimeException.class,
                () -> ISPResources.getISPResources(callerIn(mContext, "com.example.other")));
        Activity otherPhoneScreen = Robolectric.buildActivity(Activity.class).get();
        // A plain Activity reporting com.android.phone is refused, so the check depends on the
        // caller's class as well as its package name.
        assertThrows(RuntimeException.class, () -> ISPResources.getISPResources(
                callerIn(otherPhoneScreen, "com.android.phone")));
    }

    @Test
    public void secondClickWithinIntervalIsIgnored() {
        ISPList list = new ISPList(mContext);
        list.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1,
                new String[] {"a", "b"}));
        final int[] clicks = new int[1];
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position,
                    long id) {
                clicks[0]++;
            }
        });
        // Waiting one second first keeps the first click clear of the interval after the list is
        // created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        // 499 ms after the first click, the click is still within the interval and is dropped.
        list.performItemClick(null, 1, 1);
        assertEquals(1, clicks[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // One more millisecond, 500 ms in all, is enough for the click to count.
        list.performItemClick(null, 1, 1);
        assertEquals(2, clicks[0]);
    }

    private static Drawable indicator(ISPList list) throws Exception {
        // mIndicator has no getter, so it is read through reflection.
        Field field = ISPList.class.getDeclaredField("mIndicator");
        field.setAccessible(true);
        return (Drawable) field.get(list);
    }

    @Test
    public void choiceModesMapAndTakeIspIndicators() throws Exception {
        ISPList list = new ISPList(mContext);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE, null);
        assertEquals(0x7f020070, shadowOf(indicator(list)).getCreatedFromResId());
        // Mode 4 becomes CHOICE_MODE_MULTIPLE and takes a different ISP indicator.
        list.setChoiceMode(4, null);
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        assertEquals(0x7f020063, shadowOf(indicator(list)).getCreatedFromResId());
        // Resets the mode to none before the next call.
        list.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Mode 5 with a drawable passed in also becomes CHOICE_MODE_MULTIPLE, and mIndicator is
        // left null.
        list.setChoiceMode(5, new ColorDrawable());
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        assertNull(indicator(list));
    }
}
