package it.vodafone.reteunica.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TastierinoTest.TextBoundsPaint.class)
public class TastierinoTest {

    /**
     * The host's legacy graphics measure no text (bounds stay empty), so Tastierino.correctWidth
     * would grow the font for ever; give text a width that follows its size, as a device does.
     */
    @Implements(Paint.class)
    public static class TextBoundsPaint extends ShadowPaint {
        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            // Width grows with length and size: 3 characters at size 20 give bounds of 36 by 20.
            bounds.set(0, 0, Math.round((end - start) * getTextSize() * 0.6f), Math.round(getTextSize()));
        }
    }

    @Test
    public void plusOnlyFirstDeleteAndCall() {
        Tastierino keypad = Robolectric.buildActivity(Tastierino.class).setup().get();
        TextView number = keypad.findViewById(R.id.tvPhoneNumber);

        // delete on an empty number does nothing
        keypad.findViewById(R.id.btDel).performClick();
        assertEquals("", number.getText().toString());

        // The second plus is dropped because "+" is taken only as the first character. Seven
        // presses give six characters.
        for (int id : new int[] {R.id.btPlus, R.id.bt3, R.id.bt9, R.id.btPlus, R.id.bt0, R.id.bt2, R.id.bt7}) {
            keypad.findViewById(id).performClick();
        }
        assertEquals("+39027", number.getText().toString());
        keypad.findViewById(R.id.btDel).performClick();
        assertEquals("+3902", number.getText().toString());

        // without CALL_PHONE only a toast; with it the call starts
        keypad.findViewById(R.id.btChiama).performClick();
        assertEquals(keypad.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        Gateway.grantPermissions();
        keypad.findViewById(R.id.btChiama).performClick();
        Intent call = shadowOf(keypad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call uses exactly the shown number, after the delete.
        assertEquals("tel:+3902", call.getDataString());
    }
}
