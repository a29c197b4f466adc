/*
 * Runs a script file, named by the system property script, against MainActivity under Robolectric,
 * one command per line. The first word of a line is the command and the rest is its argument. The
 * media provider is registered before any line runs, so video lines can add rows before a start.
 * Every command that touches the activity needs an earlier start, which sets controller. Any word
 * that is not a known command becomes a LocalMedia call with the argument as JSON, and its outcome
 * is printed after the word; the static helpers are also used by MainActivityTest.
 */
package com.lanvanor.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The start: Robolectric launches MainActivity and this plays the host's part from the script -Dscript=FILE
 * (the device's videos, Android's intents and permission prompt, the web layer's calls), printing each outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Set by each start line and replaced by the next one; view, send, grant, deny, destroy and
     * plugin calls before any start throw NullPointerException.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // The line splits into at most two pieces, so a JSON argument keeps its spaces:
            // `getThumbnail {"id": "3"}` gives w[0] "getThumbnail" and arg `{"id": "3"}`.
            String[] w = line.trim().split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            // Word list for video and start; a blank or one-word line gives arg "" and a = [""],
            // of length 1.
            String[] a = arg.split("\\s+");
            switch (w[0]) {
                case "": break;
                // "video /tmp/a.mp4 5000" adds a row with a 5000 ms duration; a missing duration
                // word throws ArrayIndexOutOfBoundsException.
                case "video": addVideo(new File(a[0]), Long.parseLong(a[1])); break;
                case "start":
                    Intent intent = a.length > 1 ? intent(a[0], a[1]) : new Intent(Intent.ACTION_MAIN);
                    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
                    break;
                // Delivers the intent to the running activity, as when another app reopens it.
                case "view": case "send": controller.newIntent(intent(w[0], arg)); break;
                case "grant": answerPermission(controller.get(), true); break;
                case "deny": answerPermission(controller.get(), false); break;
                // controller is kept, so later lines still reach the destroyed activity.
                case "destroy": controller.pause().stop().destroy(); break;
                // An empty argument becomes "{}" so JSObject can parse it; a misspelt command is
                // still sent as a call and prints its reject.
                default: call(controller.get(), w[0], arg.isEmpty() ? "{}" : arg, outcome -> System.out.println(w[0] + " " + outcome));
            }
        }
    }

    /**
     * Writes to whatever provider answers the "media" authority and returns the new row's uri,
     * ending in its id; DATE_MODIFIED is stored in seconds, so a lastModified of 1_000_000 ms is
     * stored as 1000. A file that does not exist gives size 0 and date 0.
     */
    static Uri addVideo(File file, long durationMs) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        v.put(MediaStore.Video.Media.DURATION, durationMs);
        v.put(MediaStore.Video.Media.SIZE, file.length());
        v.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
        v.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** An ACTION_VIEW intent with data uri, or an ACTION_SEND with uri as EXTRA_STREAM. */
    static Intent intent(String kind, String uri) {
        // Any kind other than "view" gives a send.
        if (kind.equals("view")) return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
    }

    /** The user's answer: sets the video permissions and hands it, as Android does, to a pending request. */
    static void answerPermission(BridgeActivity activity, boolean granted) {
        // Both video permissions are always granted or denied together.
        String[] video = { Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE };
        Application app = RuntimeEnvironment.getApplication();
        // The app's permission state changes even when nothing is waiting for an answer.
        if (granted) shadowOf(app).grantPermissions(video);
        else shadowOf(app).denyPermissions(video);
        // Takes the permission prompt that the activity started, so a second grant or deny finds
        // none; with no prompt pending, only the state above changes.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) return;
        // One result for each requested name: two names and a grant give [GRANTED, GRANTED].
        int[] results = new int[request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The names come back in the answer because the result intent copies the request's extras.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent(request.intent).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Calls LocalMedia's method as the web layer does; each outcome goes to out as "resolve {json}" or
     * "reject message". Waits for the first, but not for an addListener or past a permission request.
     */
    static void call(BridgeActivity activity, String method, String json, Consumer<String> out) throws Exception {
        // Counts outcomes delivered through the callback, which may arrive on another thread.
        AtomicInteger outcomes = new AtomicInteger();
        activity.callPlugin("LocalMedia", method, new JSObject(json), (data, error) -> {
            // A null error means a resolve: a granted check prints "resolve {"granted":true}".
            out.accept(error == null ? "resolve " + data : "reject " + error);
            outcomes.incrementAndGet();
        });
        // Waits up to 1000 × 10 ms, about 10 s, but stops at the first outcome. It never waits for
        // addListener, which resolves only on later events. It also stops once a prompt is
        // pending, because the answer only comes from a later grant or deny; peek leaves that
        // prompt for answerPermission.
        for (int i = 0; i < 1000 && outcomes.get() == 0 && !method.equals("addListener")
                && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
        }
    }
}
