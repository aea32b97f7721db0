package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.vodafone.reteunica.R;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void tapsShowEveryImageThenSaveAndClose() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ImageView pic = tutorial.findViewById(R.id.ivTutPic);
        SharedPreferences prefs = tutorial.getSharedPreferences("reteunicaPreferences", 0);

        // the first image is shown at start; 17 taps reach the 18th and last one
        for (int i = 0; i < 17; i++) {
            pic.performClick();
        }
        assertEquals(18, pic.getTag());
        assertFalse(prefs.getBoolean("tutorialHasBeenPresented", false));
        assertFalse(tutorial.isFinishing());

        // a tap on the last image ends the tutorial
        pic.performClick();
        assertTrue(prefs.getBoolean("tutorialHasBeenPresented", false));
        assertTrue(tutorial.isFinishing());
    }
}
