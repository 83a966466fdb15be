/*
 * Hosts the SDL game activity and adds the Android platform glue the engine needs around it. On
 * Android 10 and later it re-applies gesture-exclusion strips after every layout. It manages audio
 * focus and passes the resulting volume to native code through setGain. Public methods handle LAN
 * play (multicast lock and process network binding) and open SetupActivity for importing.
 * Lifecycle ties these together: onResume requests focus and re-acquires a wanted multicast lock,
 * onPause releases the lock, and onDestroy abandons focus, keeps the autosave on a restart and
 * kills the process on a real exit.
 */
package org.ra2.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

public class RA2Activity extends SDLActivity implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "RA2Activity";
    private AudioManager audio;
    private AudioFocusRequest focusRequest;
    private boolean haveFocus = false;

    // Exclude strips at the left and right edges from system gesture
    // navigation so touches there reach the game.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The listener fires on every layout change, so the exclusion rects follow rotations
            // and resizes instead of keeping the first layout's size.
            getWindow().getDecorView().addOnLayoutChangeListener(
                    new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int l, int t, int r,
                                                   int b, int ol, int ot,
                                                   int orr, int ob) {
                            updateGestureExclusion(v);
                        }
                    });
        }
    }

    private void updateGestureExclusion(View v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return;
        int w = v.getWidth(), h = v.getHeight();
        // Before the first layout the view has no size, and rects built from it would be empty, so
        // wait for a later layout call.
        if (w <= 0 || h <= 0)
            return;
        float d = getResources().getDisplayMetrics().density;
        int strip = Math.round(48 * d);
        // Each strip is 200dp tall, capped at the full view height on short views.
        int h2 = Math.min(h, Math.round(200 * d));
        List<Rect> rects = new ArrayList<>();
        rects.add(new Rect(0, (h - h2) / 2, strip, ((h - h2) / 2) + h2));
        // Example with density 2.0, w=2400, h=1080: strip=96 and h2=400. The left rect spans y
        // 340..740, centred. rightTop=min(680, 432)=432, so the right rect spans x 2304..2400 and
        // y 432..832, a little below centre. The min keeps its bottom inside the view.
        int rightTop = Math.min(h - h2, h * 2 / 5);
        rects.add(new Rect(w - strip, rightTop, w,
                          rightTop + h2));
        v.setSystemGestureExclusionRects(rects);
    }

    // Multicast lock for LAN peer discovery; held while the engine asks for it
    // and the activity is in the foreground.
    private WifiManager.MulticastLock multicastLock;
    private boolean multicastWanted = false;

    // Sets the engine's audio gain; ignored if the native library isn't loaded.
    private static native void nativeAudioFocusGain(float gain);
    /**
     * Swallowing UnsatisfiedLinkError lets focus callbacks that arrive before the native library
     * is loaded pass without a crash.
     */
    private static void setGain(float g) { try { nativeAudioFocusGain(g); } catch (UnsatisfiedLinkError e) {} }

    /**
     * The wish is stored in multicastWanted so that onPause and onResume can drop and retake the
     * lock without losing it.
     */
    public void netMulticastLock(boolean on) {
        multicastWanted = on;
        applyMulticastLock(on);
    }
    private void applyMulticastLock(boolean on) {
        try {
            if (multicastLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                if (wm == null) return;
                multicastLock = wm.createMulticastLock("ra2-lan-discovery");
                // Not reference-counted, so one release undoes any number of acquires; together
                // with the isHeld checks, repeated calls with the same value do nothing.
                multicastLock.setReferenceCounted(false);
            }
            if (on && !multicastLock.isHeld()) multicastLock.acquire();
            if (!on && multicastLock.isHeld()) multicastLock.release();
            Log.i(TAG, "multicast lock " + (on ? "acquired" : "released"));
        } catch (RuntimeException e) {
            Log.w(TAG, "multicast lock: " + e);
        }
    }

    // Binds the process to a Wi-Fi/Ethernet network for LAN play when it is
    // not the default network.
    //   0: no suitable network, no ConnectivityManager, or binding failed
    //   1: binding cleared, or the default network is already Wi-Fi/Ethernet
    //   2: process bound to the Wi-Fi/Ethernet network
    public int netBindLan(boolean on) {
        // bindProcessToNetwork needs API 23, so older devices report 1 as if no binding were
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 1;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return 0;
            if (!on) {
                cm.bindProcessToNetwork(null);
                Log.i(TAG, "LAN: process network binding cleared");
                return 1;
            }
            Network wifi = null;
            // Takes the first Wi-Fi or Ethernet network in getAllNetworks order; any later match
            // is ignored.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c != null && (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    wifi = n; break;
                }
            }
            if (wifi == null) {
                // Clears any earlier binding so a stale one does not outlive the Wi-Fi network.
                cm.bindProcessToNetwork(null);
                Log.i(TAG, "LAN: no Wi-Fi / Ethernet network");
                return 0;
            }
            // When Wi-Fi or Ethernet is already the default network, traffic goes there anyway, so
            // any binding is cleared rather than pinned.
            if (wifi.equals(cm.getActiveNetwork())) {
                cm.bindProcessToNetwork(null);
                return 1;
            }
            boolean bound = cm.bindProcessToNetwork(wifi);
            Log.i(TAG, "LAN: mobile data is the default network; process bound to Wi-Fi: " + bound);
            return bound ? 2 : 0;
        } catch (RuntimeException e) {
            Log.w(TAG, "LAN bind: " + e);
            return 0;
        }
    }

    @Override
    protected void onPause() {
        // Only the lock is released; multicastWanted stays set so onResume takes it again.
        if (multicastWanted) applyMulticastLock(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // (Re)take audio focus each time the activity comes to the foreground.
        requestFocus();
        if (multicastWanted) applyMulticastLock(true);
    }

    @Override
    protected void onDestroy() {
        // Destroyed without finishing (activity restart): keep the autosave.
        if (!isFinishing()) {
            Log.i(TAG, "onDestroy without finishing (activity restart): keeping the autosave");
            // Skipped quietly if the native library is not loaded.
            try { nativeKeepAutosave(); } catch (UnsatisfiedLinkError e) {}
        }
        abandonFocus();
        super.onDestroy();
        // Real exit: end the whole process.
        if (isFinishing())
            android.os.Process.killProcess(android.os.Process.myPid());
    }
    private static native void nativeKeepAutosave();

    private void requestFocus() {
        // A resume while focus is still held does not re-request; after a permanent loss,
        // haveFocus is false and the request is made again.
        if (haveFocus)
            return;
        if (audio == null)
            audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null)
            return;
        int r;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built once and kept, so abandonAudioFocusRequest receives the same request object
            // that was granted.
            if (focusRequest == null) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                               .setAudioAttributes(attrs)
                               .setWillPauseWhenDucked(false)
                               .setOnAudioFocusChangeListener(this)
                               .build();
            }
            r = audio.requestAudioFocus(focusRequest);
        } else {
            r = requestFocusLegacy();
        }
        // Any result other than GRANTED counts as not held and leaves the current gain unchanged.
        haveFocus = (r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        Log.i(TAG, "audio focus request: " + (haveFocus ? "granted" : ("refused (" + r + ")")));
        if (haveFocus)
            setGain(1.0f);
    }

    /**
     * Pre-Oreo devices use the stream-based request, which is deprecated on newer APIs.
     */
    @SuppressWarnings("deprecation")
    private int requestFocusLegacy() {
        return audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonFocus() {
        if (audio == null || !haveFocus)
            return;
        // Focus is abandoned through the same API that requested it, matching requestFocus's
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null)
            audio.abandonAudioFocusRequest(focusRequest);
        else
            audio.abandonAudioFocus(this);
        haveFocus = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i(TAG, "audio focus change " + focusChange);
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
            haveFocus = true;
            setGain(1.0f);
            break;
        // A permanent loss clears haveFocus so the next onResume requests focus again.
        case AudioManager.AUDIOFOCUS_LOSS:
            haveFocus = false;
            setGain(0.0f);
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            // Keep playing at reduced volume.
            setGain(0.2f);
            break;
        // Transient losses leave haveFocus true, so onResume will not re-request; the gain returns
        // to 1.0 only when an AUDIOFOCUS_GAIN callback arrives.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            setGain(0.0f);
            break;
        }
    }

    /**
     * Starts SetupActivity with the boolean extra org.ra2.engine.IMPORT set to true, using
     * FLAG_ACTIVITY_NEW_TASK; this activity is not finished.
     */
    public void openImporter() {
        Intent i = new Intent(this, SetupActivity.class);
        i.putExtra("org.ra2.engine.IMPORT", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
