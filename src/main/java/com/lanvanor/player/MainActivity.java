package com.lanvanor.player;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * MainActivity —— 注册 LocalMedia 插件，并捕获从外部应用（文件管理器/浏览器等）
 * 打开或分享的视频 URI，供 JS 层读取播放。
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册本地视频管理插件（必须在 super.onCreate 之前）
        registerPlugin(LocalMedia.class);
        super.onCreate(savedInstanceState);
        // The URI is stored whether or not the plugin has loaded, so JS can still pull it later.
        captureExternalVideo(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() still returns the launch intent here, so the new one is passed on directly.
        super.onNewIntent(intent);
        // 应用已在运行时收到新的视频 Intent
        captureExternalVideo(intent);
    }

    /**
     * 捕获外部视频 URI：
     * - Intent 自带 data：文件管理器/浏览器直接打开视频
     * - ACTION_SEND：从其他应用「分享」视频到本应用
     */
    private void captureExternalVideo(Intent intent) {
        if (intent == null) return;
        Uri uri = intent.getData();
        // ACTION_SEND 时 data 为空，从 clipData 或 EXTRA_STREAM 取 URI
        if (uri == null && Intent.ACTION_SEND.equals(intent.getAction())) {
            // 优先读 ClipData
            ClipData cd = intent.getClipData();
            // Only the first shared item is used; any others are ignored.
            if (cd != null && cd.getItemCount() > 0) {
                uri = cd.getItemAt(0).getUri();
            }
            // Fallback：EXTRA_STREAM
            if (uri == null) {
                Object stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // The instanceof check drops an extra that is not a Uri.
                if (stream instanceof Uri) uri = (Uri) stream;
            }
        }
        // Any intent carrying data is forwarded, whatever its action.
        if (uri != null) LocalMedia.setExternalVideo(uri);
    }
}
