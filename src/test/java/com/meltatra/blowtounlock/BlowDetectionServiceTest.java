/*
 * Drives BlowDetectionService under Robolectric with a fake microphone whose readings come from
 * the levels array, then checks reads and wake locks as simulated time moves on. Each test starts
 * the service through a ServiceController, advances the clock with poll, and inspects the latest
 * wake lock that ShadowPowerManager recorded. The read counter and reader thread are written by
 * the audio source callback on the service's reading thread and read by the test thread. The last
 * test opens MainActivity through MainActivityTest.open to check that leaving the screen stops
 * detection.
 */
package com.meltatra.blowtounlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BlowDetectionServiceTest {
    /** What the microphone hears on each read; the last level repeats. */
    private short[] levels = {32000};
    /**
     * Volatile so the busy-wait in the quiet-room test sees reads made on the reading thread.
     */
    private volatile int reads;
    private volatile Thread reader;

    @Before
    public void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Asserts that every read happens away from the main looper.
                assertFalse(Looper.myLooper() == Looper.getMainLooper());
                reader = Thread.currentThread();
                reads++;
                // Picks this read's sample: with {27000, -27000, -27001}, reads 1 to 3 get those
                // values, and read 4 onward keeps -27001 because the index is capped at the last
                // element.
                Arrays.fill(data, offset, offset + size, levels[Math.min(reads, levels.length) - 1]);
                return size;
            }
        });
    }

    /**
     * Moves the main looper's clock forward, then drains every other looper whose thread is still
     * alive, so work posted to background handlers also runs.
     */
    private static void poll(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().isAlive())
                shadowOf(looper).idle();
    }

    private static ServiceController<BlowDetectionService> start(Intent intent) {
        // Flags 0 and start id 1; the smaller-count test later sends start id 2 to the same
        // service.
        return Robolectric.buildService(BlowDetectionService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void wakesTheScreenAfterTheChosenNumberOfBlowsThenCountsAgain() {
        start(new Intent(RuntimeEnvironment.getApplication(), BlowDetectionService.class).putExtra("numBlow", 2));
        // The expected schedule is one read a second from 1000 ms: none by 999 ms, and the read at
        // 1000 ms is only the first of two blows, so no wake lock yet.
        poll(999);
        assertEquals(0, reads);
        poll(1);
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // The second loud read, at 2000 ms, completes the count.
        poll(1000);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());

        // Clearing the record shows whether a new lock is taken: the count restarts, so the read
        // at 3000 ms wakes nothing and the one at 4000 ms wakes again.
        ShadowPowerManager.clearWakeLocks();
        poll(1000);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        poll(1000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // By 13000 ms, 11 s after it was taken, the first lock must be released.
        poll(9000);
        assertFalse(first.isHeld());
    }

    @Test
    public void aSmallerCountForTheRunningServiceStartsCountingAgain() {
        ServiceController<BlowDetectionService> service =
                start(new Intent(RuntimeEnvironment.getApplication(), BlowDetectionService.class).putExtra("numBlow", 3));
        // With three blows needed, the reads at 1000 and 2000 ms wake nothing; after the count
        // drops to one, the read at 3000 ms wakes.
        poll(2000);
        service.withIntent(new Intent(RuntimeEnvironment.getApplication(), BlowDetectionService.class).putExtra("numBlow", 1)).startCommand(0, 2);
        poll(1000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aStickyRestartWithNoIntentWakesAfterOneBlow() {
        // A null intent is what the system passes when it restarts a sticky service.
        Robolectric.buildService(BlowDetectionService.class).create().get().onStartCommand(null, 0, 1);
        poll(1000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aQuietRoomIsHeardOffTheMainThreadUntilTheServiceStops() throws InterruptedException {
        // Silence never crosses the threshold, so no wake lock should appear.
        levels = new short[] {0};
        ServiceController<BlowDetectionService> service = start(null);
        // Only the main looper is idled, so the reading thread runs freely and the test waits in
        // real time for its first read.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        while (reads == 0)
            Thread.sleep(10);
        service.destroy();
        // Waits at most 5 s; the next assertion shows destroy ends the reading thread.
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void withoutExtrasOneSampleBeyondTheThresholdEitherWayWakes() {
        // Without a numBlow extra, one blow is enough; 27000 and -27000 sit at the threshold's
        // magnitude and -27001 is one beyond it, so three reads are expected before the wake.
        levels = new short[] {27000, -27000, -27001};
        start(new Intent(RuntimeEnvironment.getApplication(), BlowDetectionService.class));
        poll(1000);
        assertEquals(3, reads);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void leavingWithToggleOffStopsDetection() {
        ServiceController<BlowDetectionService> service =
                start(new Intent(RuntimeEnvironment.getApplication(), BlowDetectionService.class).putExtra("numBlow", 5));
        poll(1000);
        // One loud read is one blow of five, so detection keeps running.
        assertEquals(1, reads);

        ActivityController<MainActivity> screen = MainActivityTest.open();
        // Drops the stop request that opening the screen issues, so the next one comes from
        // leaving it.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        screen.pause().stop();
        assertEquals(BlowDetectionService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Android destroys the service that stopService names.
        service.destroy();
        // No new reads over five more seconds show the destroyed service stopped reading.
        poll(5000);
        assertEquals(1, reads);
    }
}
