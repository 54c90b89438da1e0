/*
 * Robolectric tests for the prompt that DialogActivity shows. They check its title, message and
 * button labels. The positive button must start a package-delete request for this app's own
 * package in a new task and finish the activity. The negative button must finish it without
 * starting anything.
 */
package os.sdexternalapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    private DialogActivity activity;
    private AlertDialog prompt;

    @Before
    public void launch() {
        // setupActivity drives the activity through create, start and resume, so the prompt must
        // already exist once it returns. getLatestAlertDialog then picks up the last AlertDialog
        // built, giving each test a fresh prompt.
        activity = Robolectric.setupActivity(DialogActivity.class);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void promptsAndUninstallStartsThePackageDeletion() {
        assertTrue(prompt.isShowing());
        assertEquals("SMBoot", shadowOf(prompt).getTitle().toString());
        assertEquals("Seems there is not aplication using SMBoot.\nDo you want uninstall it?",
                shadowOf(prompt).getMessage().toString());
        assertEquals("Uninstall", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted to the main looper, so the started intent and the
        // finishing state are checked only after the click is fully handled.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals("package:os.sdexternalapps", started.getDataString());
        // assertEquals on the whole flag word requires FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelFinishesWithoutStartingAnything() {
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity yields null when no activity was started, so this proves Cancel
        // launches nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
