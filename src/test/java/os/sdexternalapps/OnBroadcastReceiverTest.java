/*
 * Robolectric tests for this package's broadcast receivers, delivered by resolving manifest
 * filters as Android does. A system EXTERNAL_APPLICATIONS_AVAILABLE must be relayed under a custom
 * action, with an _AFTER_BOOT suffix on the first one after BOOT_COMPLETED. A removed package must
 * open DialogActivity only while external storage is mounted and nothing resolves for the relayed
 * action.
 */
package os.sdexternalapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnBroadcastReceiverTest {

    private static final String AVAILABLE = "sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Removal broadcast for a package other than this app, reused by both removal tests.
     */
    private final Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:gone.app"));

    /** Delivers the intent as Android does: to each receiver whose manifest filter matches it. */
    private void deliver(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Fails fast if no manifest filter matches, so a broken declaration cannot pass by
        // delivering to nobody.
        assertFalse(receivers.isEmpty());
        // Each match gets a new instance by class name per delivery, so any state kept between
        // deliveries, such as the boot mark, cannot live in receiver fields.
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    private String lastRelayed() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Reads the newest broadcast the app sent; it throws if none was sent.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void relaysExternalAppsAvailableMarkingTheFirstAfterBoot() throws Exception {
        Intent available = new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        deliver(available);
        // Trace: available before boot gives the plain action, the first one after boot gives the
        // suffix, and the next is plain again, so the mark is used up once.
        assertEquals(AVAILABLE, lastRelayed());
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        deliver(available);
        assertEquals(AVAILABLE + "_AFTER_BOOT", lastRelayed());
        deliver(available);
        assertEquals(AVAILABLE, lastRelayed());
    }

    @Test
    public void offersUninstallWhenNoAppListensAfterAPackageIsRemoved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deliver(removed);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
        // A non-null resolution shows DialogActivity is declared in the manifest, so the start
        // would succeed on a device.
        assertNotNull(app.getPackageManager().resolveActivity(started, 0));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
    }

    @Test
    public void offersNothingWhileStorageIsUnmountedOrAnAppListens() throws Exception {
        // Unmounted storage alone must suppress the prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        deliver(removed);
        assertNull(shadowOf(app).getNextStartedActivity());

        ResolveInfo listener = new ResolveInfo();
        listener.activityInfo = new ActivityInfo();
        listener.activityInfo.name = "other.app.Receiver";
        // Registering a resolvable receiver for the relayed action makes an app appear to listen,
        // so the prompt must stay hidden even with storage mounted.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(AVAILABLE), listener);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deliver(removed);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
