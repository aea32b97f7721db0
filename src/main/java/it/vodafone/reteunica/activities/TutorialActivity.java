/*
 * Shows a fixed series of tutorial images from the app's assets, one per tap, and when the series
 * is over records that it was seen and moves on to the activity named in the launching intent. The
 * image view's tag holds the index of the next picture; onCreate sets it to 0 and shows the first
 * one, and each tap calls setNextPic, which swaps the bitmap and advances the index. When
 * setNextPic reports the end, onClick writes the flag that onResume checks, so later launches skip
 * straight to the next activity.
 */
package it.vodafone.reteunica.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import it.vodafone.reteunica.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TutorialActivity extends PortraitActivity implements View.OnClickListener {

    /**
     * Intent extra holding the class name of the activity to open afterwards; it is joined with
     * this app's package name, so it must be a fully qualified class name in this package.
     */
    public static final String
        INTENT_EXTRA_NEXT_ACTIVITY_NAME = "INTENT_EXTRA_NEXT_ACTIVITY_NAME";

    /**
     * Static, so the 18 asset paths are built once per loaded class and shared by every instance.
     */
    private static ArrayList<String> mTutPics = new ArrayList<String>();

    private ImageView mTutPic = null;

    /**
     * Bitmap currently shown; kept so it can be recycled before the next one is decoded.
     */
    private Bitmap mCurrentBitmap = null;

    static {
        mTutPics.add("tutorial" + File.separator + "Tutorial1" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial2" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial3" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial4" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial5" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial6" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial7" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial8" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial9" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial10" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial11" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial12" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial13" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial14" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial15" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial16" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial17" + ".png");
        mTutPics.add("tutorial" + File.separator + "Tutorial18" + ".png");


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        mTutPic = (ImageView) findViewById(R.id.ivTutPic);
        // Index of the next picture to show, kept in the view's tag.
        mTutPic.setTag(new Integer(0));
        mTutPic.setOnClickListener(this);
        // The first picture is loaded here even when onResume is about to skip the tutorial.
        setNextPic();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once the tutorial has been seen, every resume skips straight ahead. The next activity is
        // started and this one is finished, so going back does not land here again.
        if (getSharedPreferences("reteunicaPreferences", MODE_PRIVATE).getBoolean("tutorialHasBeenPresented", false)) {
            // il tutorial è stato presentato in precedenza

            if (getIntent().hasExtra(INTENT_EXTRA_NEXT_ACTIVITY_NAME)) {
                // avvia l'activity successiva specificata nell'intent extra
                String nextActivityName = getIntent().getStringExtra(INTENT_EXTRA_NEXT_ACTIVITY_NAME);
                Intent nextIntent = new Intent();
                // Explicit component made of this package plus the extra's class name; without the
                // extra the activity just finishes.
                nextIntent.setComponent(new ComponentName(getPackageName(), nextActivityName));
                startActivity(nextIntent);
                finish();
            } else {
                finish();
            }

        }

    }

    /**
     * Returns false once all pictures have been shown, true otherwise. Example: with tag 17 it
     * loads Tutorial18.png and stores 18; the next call finds 18 equal to the list size and
     * returns false.
     */
    private boolean setNextPic() {
        if (mCurrentBitmap != null) {
            // The view lets go of the bitmap first, so it never draws a recycled one.
            mTutPic.setImageDrawable(null);
            mCurrentBitmap.recycle();
            mCurrentBitmap = null;
        }

        Integer iteratorTag = (Integer) mTutPic.getTag();

        // An IOException skips the tag update, so the method still returns true and the next tap
        // tries the same asset again.
        if (iteratorTag < mTutPics.size()) {
            String assetPath = mTutPics.get(iteratorTag.intValue());
            InputStream istr = null;
            try {
                istr = getAssets().open(assetPath);
                mCurrentBitmap = BitmapFactory.decodeStream(istr);
                mTutPic.setImageBitmap(mCurrentBitmap);
                iteratorTag = new Integer(iteratorTag.intValue() + 1);
                mTutPic.setTag(iteratorTag);
                istr.close();
            } catch (IOException e) {

            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // click sull'image view
        boolean clic = setNextPic();

        // Reached on the tap after the last picture: the flag is committed before leaving, so
        // onResume skips the tutorial from then on.
        if (!clic) {
            // abbiamo finito di vedere il tutorial
            SharedPreferences.Editor editor = getSharedPreferences("reteunicaPreferences", MODE_PRIVATE).edit();
            editor.putBoolean("tutorialHasBeenPresented", true);
            editor.commit();

            if (getIntent().hasExtra(INTENT_EXTRA_NEXT_ACTIVITY_NAME)) {
                // avvia l'activity successiva specificata nell'intent extra
                String nextActivityName = getIntent().getStringExtra(INTENT_EXTRA_NEXT_ACTIVITY_NAME);
                Intent nextIntent = new Intent();
                nextIntent.setComponent(new ComponentName(getPackageName(), nextActivityName));
                startActivity(nextIntent);
                finish();
            } else {
                finish();
            }

        }

    }

}
