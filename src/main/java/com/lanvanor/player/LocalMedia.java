/*
 * Exposes the device's video library to the JS layer as a Capacitor plugin: it checks and requests
 * the read permission that matches the API level, lists MediaStore videos newest first, and
 * returns a file path or a JPEG thumbnail data URL for a given id. It also toggles immersive full
 * screen. It hands off a video URI opened from outside the app through two static fields.
 * setExternalVideo stores the URI and, if an instance has been loaded, pushes an externalVideo
 * event; getExternalVideo then consumes the stored URI once. scanVideos and getThumbnail work on
 * their own threads and resolve or reject the call from there.
 */
package com.lanvanor.player;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;

/**
 * LocalMedia —— 本地视频管理插件
 *
 * 直接用 MediaStore API 扫描本机所有视频文件，提供给 JS 层。
 *
 * 注册方式：MainActivity.onCreate() 里 registerPlugin(LocalMedia.class)
 * JS 调用：window.Capacitor.Plugins.LocalMedia.scanVideos()
 */
@CapacitorPlugin(
    name = "LocalMedia",
    // Android 13+ 读视频用 READ_MEDIA_VIDEO；低版本回退 READ_EXTERNAL_STORAGE
    permissions = {
        @Permission(alias = "storage", strings = { Manifest.permission.READ_EXTERNAL_STORAGE }),
        @Permission(alias = "mediaVideo", strings = { Manifest.permission.READ_MEDIA_VIDEO })
    }
)
public class LocalMedia extends Plugin {

    /** 暂存的外部视频 URI（供 JS 通过 getExternalVideo 主动拉取） */
    private static volatile Uri pendingExternalVideo = null;
    /** 当前活跃的 LocalMedia 实例 —— load() 注册、handleOnDestroy() 清除。
        仅在插件已 load 之后，setExternalVideo 才会走事件推送。 */
    private static volatile LocalMedia activeInstance = null;

    @Override
    public void load() {
        super.load();
        // Once this is set, setExternalVideo also pushes events; before load, URIs are only stored
        // for a later pull.
        activeInstance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the field only if it still points at this instance, so a newer instance's
        // registration survives an older instance's destroy.
        if (activeInstance == this) activeInstance = null;
        super.handleOnDestroy();
    }

    /**
     * MainActivity 在 onCreate / onNewIntent 中调用
     * - 捕获 ACTION_VIEW 的 URI（从文件管理器等打开）
     * - 捕获 ACTION_SEND 的分享 URI（从其他应用分享至本应用）
     *
     * 存储后立即通知已监听的 JS 层（externalVideo 事件）。
     */
    public static void setExternalVideo(Uri uri) {
        // Stored even when an event is sent, so JS that starts listening late can still pull the
        // URI through getExternalVideo.
        pendingExternalVideo = uri;
        // Reads the volatile field once, so the null check and notifyListeners use the same
        // instance even if handleOnDestroy clears the field in between.
        LocalMedia inst = activeInstance;
        if (inst != null) {
            JSObject o = new JSObject();
            o.put("uri", uri.toString());
            inst.notifyListeners("externalVideo", o);
        }
    }

    /** JS: LocalMedia.getExternalVideo() — 消费暂存的外部视频 URI */
    @PluginMethod
    public void getExternalVideo(PluginCall call) {
        JSObject ret = new JSObject();
        Uri uri = pendingExternalVideo;
        if (uri != null) {
            ret.put("uri", uri.toString());
            // Adds metadata only when the lookup succeeds; otherwise the result carries just the
            // uri.
            queryExternalMeta(uri, ret);
        }
        // Cleared even when nothing was pending, so a second call resolves an empty object.
        pendingExternalVideo = null; // 只消费一次
        call.resolve(ret);
    }

    /** 从 Uri 读 _display_name / duration / _size，填入返回对象 */
    private void queryExternalMeta(Uri uri, JSObject ret) {
        try {
            // The catch below swallows any failure of this lookup, such as a URI the app can no
            // longer read, so metadata is best-effort.
            Cursor c = getContext().getContentResolver().query(uri,
                new String[]{ MediaStore.Video.Media.DISPLAY_NAME,
                              MediaStore.Video.Media.DURATION,
                              MediaStore.Video.Media.SIZE },
                null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // getColumnIndex returns -1 for a column the provider lacks, and each key
                        // is added only when its column exists and is non-null, so JS must treat
                        // name, duration and size as optional.
                        int ni = c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                        if (ni >= 0 && c.getString(ni) != null) ret.put("name", c.getString(ni));
                        int di = c.getColumnIndex(MediaStore.Video.Media.DURATION);
                        if (di >= 0 && !c.isNull(di)) ret.put("duration", c.getLong(di));
                        int si = c.getColumnIndex(MediaStore.Video.Media.SIZE);
                        if (si >= 0 && !c.isNull(si)) ret.put("size", c.getLong(si));
                    }
                } finally { c.close(); }
            }
        } catch (Exception ignored) {}
    }

    /** JS: LocalMedia.hasVideoPermission() — 无弹窗检查权限 */
    @PluginMethod
    public void hasVideoPermission(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", isVideoPermissionGranted());
        call.resolve(ret);
    }

    /** JS: LocalMedia.getFilePath({ id: '12345' }) — 获取视频实际文件路径 */
    @PluginMethod
    public void getFilePath(PluginCall call) {
        String id = call.getString("id");
        if (id == null) { call.reject("id_required"); return; }
        try {
            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));
            try (Cursor c = getContext().getContentResolver().query(uri,
                    new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
                // DATA is the only projected column, hence index 0; a missing row or a null path
                // falls through to not_found.
                if (c != null && c.moveToFirst() && c.getString(0) != null) {
                    JSObject ret = new JSObject();
                    ret.put("path", c.getString(0));
                    call.resolve(ret);
                    return;
                }
                // Also reached when the query returns a null cursor.
                call.reject("not_found");
            }
        } catch (Exception e) {
            call.reject("path_failed: " + e.getMessage());
        }
    }

    /** JS: LocalMedia.requestVideoPermission() — 弹出权限请求 */
    @PluginMethod
    public void requestVideoPermission(PluginCall call) {
        // Resolves at once when permission is already held, so no prompt is shown.
        if (isVideoPermissionGranted()) {
            JSObject ret = new JSObject(); ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        // isVideoPermissionGranted uses the same threshold, so the permission requested is the
        // one later checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The alias selects the permission from the class annotation, and the callback name
            // must match the @PermissionCallback method.
            requestPermissionForAlias("mediaVideo", call, "videoPermCallback");
        } else {
            requestPermissionForAlias("storage", call, "videoPermCallback");
        }
    }

    @PermissionCallback
    private void videoPermCallback(PluginCall call) {
        // Re-checks the real permission state, so a denial resolves with granted false instead of
        // rejecting.
        JSObject ret = new JSObject(); ret.put("granted", isVideoPermissionGranted());
        call.resolve(ret);
    }

    private boolean isVideoPermissionGranted() {
        Context ctx = getContext();
        // TIRAMISU is API 33; the permission checked here must match the alias that
        // requestVideoPermission asks for.
        String perm = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ? Manifest.permission.READ_MEDIA_VIDEO
            : Manifest.permission.READ_EXTERNAL_STORAGE;
        return ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * JS: LocalMedia.scanVideos()
     * 返回：{ videos: [{id, name, duration, size, dateModified, uri}] }
     */
    @PluginMethod
    public void scanVideos(PluginCall call) {
        // Checked on the calling thread, before any worker thread is started.
        if (!isVideoPermissionGranted()) {
            call.reject("no_permission");
            return;
        }

        // 在后台线程执行（扫描可能较慢）
        new Thread(() -> {
            JSArray arr = new JSArray();
            // The getters below read these columns by fixed position, so reordering this array
            // breaks the mapping.
            String[] proj = {
                MediaStore.Video.Media._ID,          // 0
                MediaStore.Video.Media.DISPLAY_NAME, // 1
                MediaStore.Video.Media.DURATION,     // 2 ms
                MediaStore.Video.Media.SIZE,         // 3 bytes
                MediaStore.Video.Media.DATE_MODIFIED // 4 秒
            };
            try (Cursor c = getContext().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    proj, null, null,
                    MediaStore.Video.Media.DATE_MODIFIED + " DESC"
            )) {
                // A null cursor yields an empty videos array rather than an error.
                while (c != null && c.moveToNext()) {
                    JSObject o = new JSObject();
                    long id = c.getLong(0);
                    o.put("id", String.valueOf(id));
                    // A missing display name falls back to a label built from the id, e.g. id 42
                    // gives "视频 42".
                    o.put("name", c.getString(1) != null ? c.getString(1) : "视频 " + id);
                    o.put("duration", c.getLong(2));
                    o.put("size", c.getLong(3));
                    // MediaStore stores seconds, so 1700000000 becomes 1700000000000 ms for JS
                    // Date use.
                    o.put("dateModified", c.getLong(4) * 1000L); // 转毫秒
                    // 构造 content:// URI
                    o.put("uri", ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id).toString());
                    arr.put(o);
                }
            } catch (Exception e) {
                // Rows read before the failure are discarded, and the return keeps resolve from
                // also running.
                call.reject("scan_failed: " + e.getMessage());
                return;
            }
            JSObject ret = new JSObject();
            ret.put("videos", arr);
            call.resolve(ret);
        }).start();
    }

    /**
     * JS: LocalMedia.getThumbnail({ id: '12345' })
     * 返回：{ data: 'data:image/jpeg;base64,...' }
     */
    @PluginMethod
    public void getThumbnail(PluginCall call) {
        String id = call.getString("id");
        if (id == null) { call.reject("id_required"); return; }
        if (!isVideoPermissionGranted()) { call.reject("no_permission"); return; }

        new Thread(() -> {
            try {
                // A non-numeric id throws here and ends up as thumbnail_failed.
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));
                Bitmap bm;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Q is API 29; the content resolver builds a thumbnail near 320×180 for the
                    // given URI.
                    bm = getContext().getContentResolver().loadThumbnail(uri, new Size(320, 180), null);
                } else {
                    MediaMetadataRetriever r = new MediaMetadataRetriever();
                    try {
                        r.setDataSource(getContext(), uri);
                        // The time is in microseconds, so 1000000 is one second; a null frame is
                        // rejected below as no_thumbnail.
                        bm = r.getFrameAtTime(1000000L); // 第1秒处取帧
                    } finally {
                        // Releases the retriever even when setDataSource throws, and ignores
                        // errors from release so they don't replace the original exception.
                        try { r.release(); } catch (Exception ignored) {}
                    }
                }
                if (bm == null) { call.reject("no_thumbnail"); return; }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG quality 68 of 100; NO_WRAP keeps the Base64 free of line breaks, so the
                // data URL stays valid.
                bm.compress(Bitmap.CompressFormat.JPEG, 68, bos);
                String b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                // Frees the bitmap's pixel memory once its bytes are encoded.
                bm.recycle();
                JSObject ret = new JSObject();
                ret.put("data", "data:image/jpeg;base64," + b64);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("thumbnail_failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * JS: LocalMedia.setImmersive({ enabled: true })
     * 进入/退出系统栏全屏（隐藏状态栏+导航栏，边缘滑动唤出）
     */
    @PluginMethod
    public void setImmersive(PluginCall call) {
        // A missing enabled flag defaults to false, which leaves immersive mode.
        Boolean enabled = call.getBoolean("enabled", false);
        Activity act = getActivity();
        if (act == null) { call.reject("no_activity"); return; }
        // Boolean.TRUE.equals treats a null value as false.
        boolean on = Boolean.TRUE.equals(enabled);
        // Window changes must run on the UI thread, so the call below resolves before they are
        // applied.
        act.runOnUiThread(() -> {
            Window w = act.getWindow();
            WindowInsetsControllerCompat ctl =
                    new WindowInsetsControllerCompat(w, w.getDecorView());
            if (on) {
                // Lets content draw into the area the hidden bars leave, and the exit branch shows
                // the bars before restoring fitting.
                WindowCompat.setDecorFitsSystemWindows(w, false);
                ctl.hide(WindowInsetsCompat.Type.systemBars());
                // Hidden bars come back briefly on an edge swipe and then hide again.
                ctl.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                ctl.show(WindowInsetsCompat.Type.systemBars());
                WindowCompat.setDecorFitsSystemWindows(w, true);
            }
        });
        call.resolve();
    }
}
