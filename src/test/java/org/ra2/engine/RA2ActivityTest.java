/*
 * Drives RA2Activity through its lifecycle with Robolectric and checks the side effects through
 * shadows and logged messages. Each test uses a fresh activity controller and steps it through
 * create, pause, resume or destroy as the case needs. It covers gesture exclusion strips, audio
 * focus, the Wi-Fi multicast lock, LAN network binding, process exit and the importer intent. It
 * also checks the backup rule resource.
 */
package org.ra2.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Process;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class RA2ActivityTest {
    /**
     * JUnit makes a new instance per test method, so every test gets its own controller and
     * activity.
     */
    private final ActivityController<RA2Activity> game = Robolectric.buildActivity(RA2Activity.class);

    /**
     * Counts matching entries rather than testing presence, so a test can tell a first request
     * from a repeated one.
     */
    private long logged(String prefix) {
        return ShadowLog.getLogsForTag("RA2Activity").stream().filter(l -> l.msg.startsWith(prefix)).count();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void gestureStripsFollowEachLayout() {
        // Only create() is needed, since the exclusion rects are read straight from the laid-out
        // decor view.
        var decor = game.create().get().getWindow().getDecorView();
        // A 2000 by 1080 layout at xhdpi density yields one strip at each side edge, as listed in
        // the expected rects.
        decor.layout(0, 0, 2000, 1080);
        assertEquals(Arrays.asList(new Rect(0, 340, 96, 740), new Rect(1904, 432, 2000, 832)),
                decor.getSystemGestureExclusionRects());
    }

    @Test
    public void audioFocusIsAskedOnResumeUntilHeldAndAbandonedOnDestroy() {
        AudioManager am = game.setup().get().getSystemService(AudioManager.class);
        // A pause and resume after setup runs the resume path, which asks for focus.
        game.pause().resume();
        assertEquals(1, logged("audio focus request: granted"));
        // After a simulated loss of focus, the next resume must ask again, raising the count to 2.
        game.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        game.pause().resume();
        assertEquals(2, logged("audio focus request: granted"));
        game.pause().stop().destroy();
        // Destroy must hand focus back, which the audio manager shadow records.
        assertNotNull(shadowOf(am).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void multicastLockIsHeldWhileWantedAndInFront() {
        RA2Activity a = game.setup().get();
        var wifi = shadowOf(a.getApplicationContext().getSystemService(WifiManager.class));
        // While the lock is wanted, pausing releases it, resuming takes it again, and withdrawing
        // the wish releases it even in front.
        a.netMulticastLock(true);
        game.pause();
        assertEquals(0, wifi.getActiveLockCount());
        game.resume();
        assertEquals(1, wifi.getActiveLockCount());
        a.netMulticastLock(false);
        assertEquals(0, wifi.getActiveLockCount());
    }

    @Test
    public void netBindLanBindsWifiOnlyWhenItIsNotTheDefault() {
        RA2Activity a = game.setup().get();
        var cm = a.getSystemService(ConnectivityManager.class);
        // Robolectric's default networks: mobile is the default, Wi-Fi is not.
        assertEquals(2, a.netBindLan(true));
        // A return of 2 comes with the process bound to the Wi-Fi network.
        assertEquals(ConnectivityManager.TYPE_WIFI, cm.getNetworkInfo(cm.getBoundNetworkForProcess()).getType());
        // Asking to unbind returns 1 and clears the process binding.
        assertEquals(1, a.netBindLan(false));
        assertNull(cm.getBoundNetworkForProcess());
        // Once Wi-Fi is the default network, a bind request returns 1.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        assertEquals(1, a.netBindLan(true));
        // With no networks at all, the request returns 0.
        shadowOf(cm).clearAllNetworks();
        assertEquals(0, a.netBindLan(true));
    }

    @Test
    public void destroyKeepsTheAutosaveOnRestartAndEndsTheProcessOnExit() {
        // Recreate destroys without finishing: that is logged once, and the process must survive.
        game.setup().recreate();
        assertEquals(1, logged("onDestroy without finishing"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // A finishing activity's destroy must end the process.
        game.get().finish();
        game.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void openImporterStartsSetupInImportMode() {
        RA2Activity a = game.setup().get();
        a.openImporter();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("org.ra2.engine.IMPORT", false));
        // Requires exactly NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
    }

    @Test
    public void backupRulesKeepTheGameFilesOut() throws Exception {
        var p = game.get().getResources().getXml(R.xml.backup_rules);
        // Skips parser events until the first exclude tag.
        while (p.next() != XmlPullParser.START_TAG || !p.getName().equals("exclude")) {
        }
        // Joining domain and path lets one assertion check both attributes.
        assertEquals("external .", p.getAttributeValue(null, "domain") + " " + p.getAttributeValue(null, "path"));
    }
}
