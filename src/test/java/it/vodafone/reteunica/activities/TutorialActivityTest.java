/*
 * Tests TutorialActivity: each tap on the image moves to the next of 18 images, with the tag
 * holding the shown image's number. A tap on the last one saves tutorialHasBeenPresented and
 * finishes. Once that pref is set, the activity starts the screen named in its intent extra and
 * closes without showing images.
 */
package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // The tag is the 1-based number of the image shown.
        assertEquals(18, pic.getTag());
        // The pref is not written before the last image is tapped.
        assertFalse(prefs.getBoolean("tutorialHasBeenPresented", false));
        assertFalse(tutorial.isFinishing());

        // a tap on the last image ends the tutorial
        pic.performClick();
        assertTrue(prefs.getBoolean("tutorialHasBeenPresented", false));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void aTapPastTheLastImageLeavesNoRecycledBitmapOnScreen() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ImageView pic = tutorial.findViewById(R.id.ivTutPic);
        // Eighteen taps go one past the last image.
        for (int i = 0; i < 18; i++) {
            pic.performClick();
        }
        Drawable shown = pic.getDrawable();
        // An empty ImageView passes; a drawable must be a BitmapDrawable whose bitmap is still
        // usable.
        assertTrue(shown == null || !((BitmapDrawable) shown).getBitmap().isRecycled());
    }

    @Test
    public void onceSeenItOpensTheNextScreenAndCloses() {
        // commit writes synchronously, so the pref is in place before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("reteunicaPreferences", 0).edit()
                .putBoolean("tutorialHasBeenPresented", true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)
                .putExtra(TutorialActivity.INTENT_EXTRA_NEXT_ACTIVITY_NAME, Disclaimer.class.getName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();

        // Forwarded straight to the screen named in the extra, skipping the images.
        assertEquals(Disclaimer.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }
}
