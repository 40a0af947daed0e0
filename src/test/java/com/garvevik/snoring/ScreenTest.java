/*
 * Checks the launcher screen: the action bar title, one text row per sound in a fixed order, and
 * that after a sound fails to play and the activity is recreated, the rows stay the same and the
 * status line still shows the error.
 */
package com.garvevik.snoring;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;

/**
 * The soundboard screen as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.shutDown();
    }

    /**
     * Joins the text of each laid-out row, ending each with '|', so three rows give "Soft
     * snore|Loud snore|Whistling snore|"; every row view must be a TextView.
     */
    static String rows(AppCompatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i)).getText()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void opensWithItsTitleAndOneRowPerSoundAndKeepsThemOnRotation() throws Exception {
        ActivityController<?> controller = device.launch(new Intent());
        AppCompatActivity activity = (AppCompatActivity) controller.get();
        assertEquals("Snoring Sounds", activity.getSupportActionBar().getTitle());
        assertEquals("Soft snore|Loud snore|Whistling snore|", rows(activity));

        // a sound that can't be opened leaves its message in the status line
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        device.run();
        // Recreating stands for a rotation; the controller then holds a new activity instance.
        controller.recreate();
        device.run();
        // The activity is fetched again because the old reference points at the destroyed
        // instance.
        activity = (AppCompatActivity) controller.get();
        assertEquals("Soft snore|Loud snore|Whistling snore|", rows(activity));
        // The failure message for row 1 survives the recreate.
        assertEquals("Unable to play Loud snore", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
