/*
 * Runs the settings screen for blow detection. The user picks a blow count from 1 to 5 and flips a
 * toggle. Both values are stored in this activity's preferences and restored when the screen is
 * created. While the screen is open, BlowDetectionService is stopped. onStop either starts it with
 * the chosen count as the "numBlow" extra or stops it, depending on the toggle. The rate and more
 * buttons show an ad, then open a store listing. They try the market scheme first, then the web
 * page, and show a toast if neither can be opened.
 */
package com.meltatra.blowtounlock;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class MainActivity extends AppCompatActivity {

    Spinner spNumBlows;
    ToggleButton tbActivateBlow;
    ImageView btnRate;
    ImageView btnMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartAppSDK.init(this, AdvertiseID.startAppId, true);
        setContentView(R.layout.activity_main);

        // This handler is process-wide, so uncaught exceptions on any thread without its own
        // handler go to ForceErrorCaughter.
        Thread.setDefaultUncaughtExceptionHandler(new ForceErrorCaughter(this));

        StartAppAd.showSplash(this, savedInstanceState);
        StartAppAd.showAd(this);

        // Detection is off while settings are edited. onStop starts the service again if the
        // toggle is on, and onCreate then schedules a new poll.
        stopService(new Intent(getApplicationContext(), BlowDetectionService.class));

        // Labels "1" to "5" sit at adapter positions 0 to 4.
        String[] array_spinner=new String[5];
        for(int i = 1; i <= 5; i++)
            array_spinner[i - 1] = "" + i;

        this.spNumBlows = this.findViewById(R.id.spNumBlow);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, array_spinner);
        this.spNumBlows.setAdapter(adapter);
        this.tbActivateBlow = this.findViewById(R.id.tbActivate);

        int isActivate = getStatusSetting();
        int numblow = getNumBlowSetting();
        if (isActivate == 1)
            this.tbActivateBlow.setChecked(true);
        else
            this.tbActivateBlow.setChecked(false);

        // The lookup is by label text, so a saved count of 3 finds "3" at position 2.
        int spinnerPosition = adapter.getPosition("" + numblow);
        this.spNumBlows.setSelection(spinnerPosition);

        btnRate = this.findViewById(R.id.btnRate);
        btnMore = this.findViewById(R.id.btnMore);

        btnRate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                StartAppAd.showAd(getApplicationContext());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=com.meltatra.blowtounlock"));
                // The market scheme needs an installed store app. When no activity handles it,
                // startMyActivity returns false and the web address is tried with the same intent.
                if (!startMyActivity(marketIntent))
                {
                    marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.meltatra.blowtounlock"));
                    if (!startMyActivity(marketIntent))
                        Toast.makeText(getApplicationContext(), "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                StartAppAd.showAd(getApplicationContext());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=com.meltatra.redstonepuzzle"));
                if (!startMyActivity(marketIntent))
                {
                    marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.meltatra.redstonepuzzle"));
                    if (!startMyActivity(marketIntent))
                        Toast.makeText(getApplicationContext(), "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void saveAllSetting(int isActivate, int numBlow) {
        // getPreferences uses a file private to this activity, so these keys are shared only by
        // the three methods below.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("blowtounlock_enable", isActivate);
        editor.putInt("blowtounlock_numblow", numBlow);
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    }

    private int getStatusSetting() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Defaults to 0, so detection is off on first run.
        return settings.getInt("blowtounlock_enable", 0);
    }

    private int getNumBlowSetting() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Defaults to 1, the same count the service uses when no extra arrives.
        return settings.getInt("blowtounlock_numblow", 1);
    }

    /**
     * Only ActivityNotFoundException is turned into false; any other exception from startActivity
     * propagates.
     */
    private boolean startMyActivity(Intent aIntent) {
        boolean ok = false;
        try {
            startActivity(aIntent);
            ok = true;
        }
        catch (ActivityNotFoundException e) {
        }

        return ok;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both branches save the spinner value; the toggle only decides whether the service is
        // started or stopped.
        if (this.tbActivateBlow.isChecked())
        {
            // The label is parsed back to its number, for example "3" becomes 3. The service's
            // onStart reads it as "numBlow" and resets its blow count to zero.
            int numblow = Integer.parseInt(this.spNumBlows.getSelectedItem().toString());
            saveAllSetting(1, numblow);
            Intent serviceIntent = new Intent(getApplicationContext(), BlowDetectionService.class);
            serviceIntent.putExtra("numBlow", numblow);
            startService(serviceIntent);
        }
        else {
            int numblow = Integer.parseInt(this.spNumBlows.getSelectedItem().toString());
            saveAllSetting(0, numblow);
            stopService(new Intent(getApplicationContext(), BlowDetectionService.class));
        }
    }

    @Override
    public void onBackPressed() {
        // The ad SDK sees the back press before the default handling finishes the activity.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }
}
