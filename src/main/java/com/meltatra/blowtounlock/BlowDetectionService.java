package com.meltatra.blowtounlock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

public class BlowDetectionService extends Service {
    // Polls run on their own thread, as each one blocks until a blow is heard.
    private HandlerThread mThread = new HandlerThread("BlowDetectionService");
    private Handler mHandler;
    /**
     * Delay between the end of one poll and the start of the next.
     */
    private int interval = 1000; //milliseconds
    int numBlows;
    int countBlows;

    public int getNumBlow() {
        return numBlows;
    }

    public void setNumBlow(int numBlow) {
        this.numBlows = numBlow;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Missing extras, or no intent when the system restarts the sticky service, default to one
        // blow. This runs on every startService, so a new count starts counting from zero.
        Bundle b = intent == null ? null : intent.getExtras();
        if (b == null)
            this.numBlows = 1;
        else
            this.numBlows = b.getInt("numBlow");
        this.countBlows = 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThread.start();
        this.mHandler = new Handler(mThread.getLooper());

        // The first poll is scheduled one interval after creation, and each poll reschedules
        // itself.
        this.mHandler.postDelayed(mPollTask, interval);
        this.countBlows = 0;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mHandler.removeCallbacks(mPollTask);
        // Ends the poll that is waiting for a blow, then the thread.
        mThread.interrupt();
        mThread.quit();
    }

    private Runnable mPollTask = new Runnable() {
        public void run() {
            // The && evaluates isBlowing first, and it bumps countBlows before the comparison.
            // With numBlows 2, the first blow gives 1 and no match, and the second gives 2, which
            // wakes the screen and resets the count to 0.
            if (isBlowing() && countBlows == numBlows) {
                PowerManager pw = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pw.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                // The lock ends by itself after 10 seconds; the screen then follows its usual timeout.
                wakeLock.acquire(10000);

                countBlows = 0;
            }

            // Rescheduled whether or not a wake happened, so polling continues while the service
            // lives.
            mHandler.postDelayed(mPollTask, interval);
        }
    };

    // Blocks until a sample loud enough to count as a blow is recorded
    public boolean isBlowing() {
        // The read blocks the thread that owns mHandler until a loud sample arrives, or until
        // onDestroy interrupts it.
        int SAMPLE_RATE=8000;

        AudioRecord audioRecord;
        int minSize = AudioRecord.getMinBufferSize( SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT );
        audioRecord = new AudioRecord( MediaRecorder.AudioSource.MIC,  SAMPLE_RATE,  AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,minSize);
        short[] buffer = new short[minSize];
        boolean busy = true;
        audioRecord.startRecording();
        while(busy)
        {
            audioRecord.read(buffer, 0, minSize);
            for(int i=0; i<buffer.length; i++)
            {
                // The threshold 27000 is about 82% of the 16-bit peak of 32767.
                if(Math.abs(buffer[i])>27000)
                {
                    countBlows = countBlows + 1;
                    audioRecord.stop();
                    audioRecord.release();
                    return true;
                }
            }
            busy = !Thread.currentThread().isInterrupted();
        }
        audioRecord.stop();
        audioRecord.release();
        return false;
    }
}
