/*
 * Tests MainActivity's LocalMedia methods under Robolectric by calling them as the web layer does
 * and comparing their exact outcome strings. Each test registers the media provider again, so it
 * starts with an empty video table. Rows point at a small red PNG in a temporary folder, because
 * that provider reads a row's file as the thumbnail image. Permission prompts are answered through
 * Launch.answerPermission. A stored external video outlives its activity, so start drains it
 * before each test relies on it.
 */
package com.lanvanor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.android.providers.media.MediaProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Gives each test a fresh folder for its image files and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test sets this, and some set it again to launch a second time.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Each registration creates a new provider with a new in-memory table, so row ids start at
        // 1 and id 999 never exists.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Launches with no view or send intent, and leaves controller pointing at the new activity for
     * call.
     */
    private MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        call("getExternalVideo", "{}"); // consumes what an earlier test left in the static field
        return controller.get();
    }

    /** Every outcome of the call so far: the first is waited for. */
    private List<String> call(String method, String json) throws Exception {
        // Later outcomes, such as a listener's event or a permission answer, can be added after
        // call returns, so the list must allow reads while it is written.
        List<String> out = new CopyOnWriteArrayList<>();
        Launch.call(controller.get(), method, json, out::add);
        return out;
    }

    private String first(String method, String json) throws Exception {
        // Throws IndexOutOfBoundsException, and so fails the test, when no outcome came within the
        // wait.
        return call(method, json).get(0);
    }

    private JSONObject resolved(String method, String json) throws Exception {
        String answer = first(method, json);
        // The answer is the failure message, so a reject shows its reason.
        assertTrue(answer, answer.startsWith("resolve "));
        // Skips the 8 characters of "resolve ".
        return new JSONObject(answer.substring(8));
    }

    /**
     * A 64 × 36 solid red PNG stands in for a video file: it has a real length, and it decodes to
     * a thumbnail whose colour can be checked.
     */
    private File redImage() throws Exception {
        File f = tmp.newFile("red.png");
        Bitmap bm = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void launchLoadsLocalMediaWhichReportsVideoPermission() throws Exception {
        start();
        // A freshly launched app holds no permissions.
        assertEquals("resolve {\"granted\":false}", first("hasVideoPermission", "{}"));
        // READ_MEDIA_VIDEO alone is enough for true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals("resolve {\"granted\":true}", first("hasVideoPermission", "{}"));
    }

    @Test
    public void videoOpenedFromAnotherAppIsStoredAtLaunchAndSentToListenersLater() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, Launch.intent("view", "file:///a.mp4")).setup();
        assertEquals("resolve {\"uri\":\"file:\\/\\/\\/a.mp4\"}", first("getExternalVideo", "{}"));
        // addListener is not waited on, so events starts empty and fills as events arrive.
        List<String> events = call("addListener", "{\"eventName\":\"externalVideo\"}");
        controller.newIntent(Launch.intent("view", "file:///b.mp4"));
        // Exactly one event: the intent that came while running went to the listener.
        assertEquals(List.of("resolve {\"uri\":\"file:\\/\\/\\/b.mp4\"}"), events);
    }

    @Test
    public void sharedVideoTakesFirstClipItemThenExtraStream() throws Exception {
        start();
        Intent send = Launch.intent("send", "file:///stream.mp4");
        // The clip and EXTRA_STREAM name different uris, so the answer shows which one wins; the
        // second clip item is never used.
        ClipData clip = ClipData.newRawUri(null, Uri.parse("file:///clip1.mp4"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///clip2.mp4")));
        send.setClipData(clip);
        controller.newIntent(send);
        assertEquals("file:///clip1.mp4", resolved("getExternalVideo", "{}").getString("uri"));
        controller.newIntent(Launch.intent("send", "file:///stream.mp4"));
        assertEquals("file:///stream.mp4", resolved("getExternalVideo", "{}").getString("uri"));
        controller.newIntent(new Intent(Intent.ACTION_SEND));
        // A send with neither a clip nor a stream stores nothing, and the call resolves with an
        // empty object.
        assertEquals("resolve {}", first("getExternalVideo", "{}"));
    }

    @Test
    public void externalVideoFromMediaStoreHasItsMetadataOnce() throws Exception {
        File file = redImage();
        // The first row of the fresh table, so the uri ends in id 1, with a 5000 ms duration and
        // the PNG's size.
        String uri = Launch.addVideo(file, 5000).toString();
        controller = Robolectric.buildActivity(MainActivity.class, Launch.intent("view", uri)).setup();
        // Compared as a string, so the keys must come in the order uri, name, duration, size; the
        // name is the row's display name, red.png.
        assertEquals(new JSONObject().put("uri", uri).put("name", "red.png").put("duration", 5000)
                .put("size", file.length()).toString(), resolved("getExternalVideo", "{}").toString());
        // The second read is empty: a stored video is handed out once.
        assertEquals("resolve {}", first("getExternalVideo", "{}"));
    }

    @Test
    public void requestVideoPermissionAsksAndReportsTheUsersAnswer() throws Exception {
        MainActivity activity = start();
        // Returns with no outcome, because the wait stops at the pending prompt.
        List<String> denied = call("requestVideoPermission", "{}");
        // Only READ_MEDIA_VIDEO is asked for, not READ_EXTERNAL_STORAGE.
        assertEquals(List.of(Manifest.permission.READ_MEDIA_VIDEO),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The denial resolves the call made above through its list.
        Launch.answerPermission(activity, false);
        assertEquals(List.of("resolve {\"granted\":false}"), denied);
        List<String> granted = call("requestVideoPermission", "{}");
        Launch.answerPermission(activity, true);
        assertEquals(List.of("resolve {\"granted\":true}"), granted);
        // Once the permission is granted, the call resolves at once, and the next line proves no
        // prompt was started.
        assertEquals("resolve {\"granted\":true}", first("requestVideoPermission", "{}"));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void scanVideosListsNewestFirstOnceAllowed() throws Exception {
        MainActivity activity = start();
        // Rejected without starting a prompt, so no answer is pending.
        assertEquals("reject no_permission", first("scanVideos", "{}"));
        // Nothing is pending, so this only grants the permissions.
        Launch.answerPermission(activity, true);
        File file = redImage();
        // addVideo stores this as 1000 s; the nameless row's 2000 s is newer, so it is listed
        // first.
        file.setLastModified(1_000_000L);
        Uri named = Launch.addVideo(file, 5000);
        // A row with only a date: no name, duration, size or path.
        ContentValues nameless = new ContentValues();
        nameless.put(MediaStore.Video.Media.DATE_MODIFIED, 2000L);
        Uri unnamed = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, nameless);
        JSONArray videos = resolved("scanVideos", "{}").getJSONArray("videos");
        // A row with no name gets the fixed prefix, a space and its id: inserted second, its id is
        // 2, giving "视频 2".
        assertEquals("视频 " + unnamed.getLastPathSegment(), videos.getJSONObject(0).getString("name"));
        // Rows come back with keys in a fixed order; dateModified returns in milliseconds, 1000 s
        // × 1000 = 1_000_000.
        assertEquals(new JSONObject().put("id", named.getLastPathSegment()).put("name", "red.png")
                .put("duration", 5000).put("size", file.length()).put("dateModified", 1_000_000L)
                .put("uri", named.toString()).toString(), videos.getJSONObject(1).toString());
    }

    @Test
    public void getThumbnailGivesJpegOfTheRowsImage() throws Exception {
        MainActivity activity = start();
        // The row is added before the permission is granted.
        String id = Launch.addVideo(redImage(), 5000).getLastPathSegment();
        // The missing id is reported first, even without the permission.
        assertEquals("reject id_required", first("getThumbnail", "{}"));
        assertEquals("reject no_permission", first("getThumbnail", "{\"id\":\"" + id + "\"}"));
        Launch.answerPermission(activity, true);
        String data = resolved("getThumbnail", "{\"id\":\"" + id + "\"}").getString("data");
        assertTrue(data.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
        assertEquals((byte) 0xD8, jpeg[1]); // JPEG's start of image
        Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Checks the middle pixel with loose bounds, since JPEG compression shifts the pure red
        // slightly.
        int pixel = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
        // No row has id 999, so loading fails; the reject starts with thumbnail_failed and goes on
        // with the error's text.
        assertTrue(first("getThumbnail", "{\"id\":\"999\"}").startsWith("reject thumbnail_failed"));
    }

    @Test
    public void getFilePathGivesTheRowsPath() throws Exception {
        start();
        File file = redImage();
        String id = Launch.addVideo(file, 5000).getLastPathSegment();
        // No permission is granted in this test, and the path comes back as written by addVideo:
        // TemporaryFolder's paths are absolute, so getPath equals the stored absolute path.
        assertEquals(file.getPath(), resolved("getFilePath", "{\"id\":\"" + id + "\"}").getString("path"));
        assertEquals("reject id_required", first("getFilePath", "{}"));
        // A numeric id with no row gives not_found, while the non-numeric "abc" fails another way,
        // as path_failed followed by details.
        assertEquals("reject not_found", first("getFilePath", "{\"id\":\"999\"}"));
        assertTrue(first("getFilePath", "{\"id\":\"abc\"}").startsWith("reject path_failed"));
    }

    @Test
    public void setImmersiveHidesAndShowsTheSystemBars() throws Exception {
        WindowInsetsController bars = start().getWindow().getInsetsController();
        // Bits of both bar types, to test them together.
        int statusAndNavigation = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals("resolve {}", first("setImmersive", "{\"enabled\":true}"));
        // Both bits cleared means both bars were asked to hide, and a swipe shows them only for a
        // moment.
        assertEquals(0, bars.getRequestedVisibleTypes() & statusAndNavigation);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertEquals("resolve {}", first("setImmersive", "{\"enabled\":false}"));
        // Both bits are set again, so both bars are shown.
        assertEquals(statusAndNavigation, bars.getRequestedVisibleTypes() & statusAndNavigation);
    }

    @Test
    public void afterDestroyAnExternalVideoIsOnlyStored() throws Exception {
        start();
        // The listener belongs to the first activity's plugin.
        List<String> events = call("addListener", "{\"eventName\":\"externalVideo\"}");
        controller.pause().stop().destroy();
        // The intent reaches the destroyed activity, but the video is stored rather than sent to
        // the old listener.
        controller.newIntent(Launch.intent("view", "file:///late.mp4"));
        assertTrue(events.isEmpty());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The new activity reads what the destroyed one stored.
        assertEquals("file:///late.mp4", resolved("getExternalVideo", "{}").getString("uri"));
        assertTrue(events.isEmpty());
    }
}
