package com.seldaren.update;

import com.seldaren.mobile.OTClientV8;

public final class NativeGameActivity extends OTClientV8 {
    private NativeVoice voice;

    /** Voice links are handled natively; everything else goes to the base client. */
    @Override public void openUrl(String address) {
        // The prefix match is exact and case-sensitive.
        if (address.startsWith("seldaren-voice://")) {
            runOnUiThread(() -> {
                if (voice == null) voice = new NativeVoice(this);
                voice.route(address);
            });
            return;
        }
        super.openUrl(address);
    }

    @Override protected void onPause() {
        if (voice != null) voice.pause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (voice != null) voice.resume();
    }

    @Override protected void onDestroy() {
        if (voice != null) voice.destroy();
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        if (voice != null) voice.permission(code, grants);
    }
}
