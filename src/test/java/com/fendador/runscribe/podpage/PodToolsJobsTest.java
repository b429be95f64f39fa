/*
 * Drives the pod tools screen end to end under Robolectric, using the host, the left pod and the
 * helpers inherited from PodPageSetup (start, signIn, openPage, shows, textOf). Each test opens
 * the left pod's page and taps tools. It then presses tool buttons and checks both the reply on
 * screen, in dialogs and toasts, and what the left pod recorded: configuration blocks, LED state,
 * files and annotations. Steps depend on their order: the file listing is read before the pod is
 * cleared, and recording starts before the timestamp is written.
 */
package com.fendador.runscribe.podpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.fendador.runscribe.activity.CalibrationWarningActivity;
import com.fendador.runscribe.activity.tools.ToolsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/** The tools screen of a pod, reached from its page. */
@RunWith(RobolectricTestRunner.class)
public class PodToolsJobsTest extends PodPageSetup {

    /**
     * Waits with a 20000 ms limit until the latest toast's text equals text; String.valueOf turns
     * a missing toast into "null", so the wait keeps polling instead of throwing.
     */
    private void toast(String text) {
        host.until("toast " + text, 20000, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theToolsWorkOnThePod() throws Exception {
        // Epoch seconds one hour back; the first configurer gives the pod whose files are read
        // below one run starting there, and the second leaves the other pod as built.
        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        start(pod -> pod.run(hourAgo, 600), pod -> pod);
        signIn(LEFT, RIGHT);
        openPage("Left laces");
        host.tap("tools");
        host.current(ToolsActivity.class);

        host.tap("btn_file_list");
        shows("File list", 10000);
        // hourAgo is in seconds, so it is multiplied by 1000 for Date; the day comes from the
        // run's start, not from now, so a run begun before midnight still matches the listing.
        String day = new SimpleDateFormat("MMddyyyy").format(new Date(hourAgo * 1000));
        String listing = String.valueOf(((android.widget.TextView) host.openDialog().findViewById(android.R.id.message)).getText());
        // A listing entry is expected as index:size:day, for example "0:", then the byte length of
        // the pod's first file, then the MMddyyyy date.
        assertTrue(listing, listing.contains("0:" + left.files().get(0).length + ":" + day));
        host.back();

        host.tap("btn_display_led");
        host.until("LED in its default green", 10000, () -> Arrays.equals(new int[]{13, 1, 0, 255, 0}, left.led()));

        host.tap("btn_raw_data");
        shows("Raw data enabled. The pod now records raw sensor data.", 10000);
        // Byte 0 of block 0xAA06 must read 1 once the dialog shows; the stored pod record is
        // polled next, since it is only waited for, not assumed.
        assertEquals(1, left.configuration(0xAA06)[0]);
        host.until("stored", 5000, () -> stored(LEFT).isRawDataEnabled());
        host.tap("OK");
        // After OK the button's label flips to the disable action, showing the screen picked up
        // the new state.
        assertTrue(textOf("btn_raw_data", "Disable raw data"));

        host.tap("btn_enable_footstep_simulator");
        toast("FootStep Simulator enabled.");
        assertEquals(1, left.configuration(0xAA09)[0]);

        host.tap("btn_run_diagnostic");
        shows("Diagnostic result", 20000);
        host.tap("Send");
        // The report leaves the app as a chooser intent caught in host.outside; the mail itself is
        // the intent wrapped in its EXTRA_INTENT.
        host.until("offered for e-mail", 20000, () -> host.outside.stream().anyMatch(i -> Intent.ACTION_CHOOSER.equals(i.getAction())));
        Intent email = host.outside.stream().filter(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).findFirst().get()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("applogs@vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("serial 0a1b2c3d4e5f6071"));
        Uri zip = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fendador.runscribe.provider", zip.getAuthority());
        Map<String, String> zipped = host.sharedZip(zip);
        assertTrue(zipped.keySet().toString(), zipped.keySet().containsAll(Arrays.asList("app.log", "device.log")));
        // The app log must include the sign-in done by signIn, so it is the live log and not an
        // empty file.
        assertTrue("the app's own log", zipped.get("app.log").contains("Login pressed"));

        host.tap("btn_clear_device").tap("Clear");
        toast("Erase complete");
        // Clearing empties the pod's file list, which is why the listing check comes first.
        assertTrue(left.files().isEmpty());

        // The debug timestamp goes into a recording in progress.
        left.startRecording();
        host.tap("btn_write_timestamp");
        shows("Choose timestamp type", 10000);
        ((AlertDialog) host.openDialog()).getListView().performItemClick(null, 3, 3);
        toast("The timestamp has been written");
        assertEquals("a marker 2 time marker", Arrays.asList(52L, 2L),
                Arrays.asList(left.annotations().get(0)[1], left.annotations().get(0)[2]));

        host.tap("btn_reboot").tap("OK");
        toast("Rebooting pod…");
        // A reboot drops the link, so the wait needs both sides: the pod reports itself connected
        // and the app's service sees the left address again; the taps after this need the link.
        host.until("reconnected after the reboot", 30000, () -> left.connected() && host.service.isConnected(LEFT));

        host.tap("btn_calibrate_flat");
        host.current(CalibrationWarningActivity.class);
        host.back();

        // Calibration only opens a warning activity; going back must land on the tools screen
        // before the last tool is used.
        host.current(ToolsActivity.class);
        host.tap("btn_dfu").tap("OK");
        toast("The pod is in firmware update mode");
        // Update mode is confirmed on the pod side by its bootloader flag, not only by the toast.
        host.until("in its bootloader", 10000, () -> left.inBootloader());
    }

    @Test
    public void aToolLeftWhileConnectingSaysItFailed() throws Exception {
        signIn();
        openPage("Left laces");
        host.tap("tools");
        host.current(ToolsActivity.class);
        left.inRange(false);
        // With the link lost, the next tool must reconnect before it can run.
        host.until("link lost", 10000, () -> !host.service.isConnected(LEFT));

        // The user leaves the connecting spinner; the pod comes back into range after that.
        host.tap("btn_enable_footstep_simulator");
        shows("Connecting…", 5000);
        host.back();
        left.inRange(true);
        toast("FootStep Simulator command error. Try again.");
    }

    @Test
    public void aPodIsNotClearedOnALowBattery() throws Exception {
        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        // The left pod gets hardware 2, protocol 2.9, battery 10 and one run, so it holds a file
        // the refused clear must keep.
        start(pod -> pod.hardware(2).protocol("2.9").battery(10).run(hourAgo, 600), pod -> pod);
        signIn(LEFT, RIGHT);
        openPage("Left laces");
        host.tap("tools");
        host.current(ToolsActivity.class);
        host.tap("btn_clear_device").tap("Clear");
        shows("The battery is too low to clear the pod.", 10000);
        assertEquals(1, left.files().size());
    }
}
