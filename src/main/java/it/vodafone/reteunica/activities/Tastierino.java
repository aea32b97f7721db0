/*
 * Phone keypad screen: each button press edits the number shown in a text view, dials it or opens
 * the system call log, and after every press the text size is recomputed so the number fits the
 * view. onCreate wires the keypad buttons to onClick, which performs the action and then calls
 * correctWidth with the view's current width. correctWidth measures the text with a Paint and
 * steps the font size one pixel at a time, using convertDpToPixel for its dp limits.
 */
package it.vodafone.reteunica.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.vodafone.reteunica.R;

public class Tastierino extends ReteunicaBaseActivity implements View.OnClickListener {

    @Override
    protected int getScreenLayout() {
        return R.layout.screen_tastierino;
    }

    @Override
    public void onButtonClick(View clickedButton) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key goes to onClick here, not to the base class's onButtonClick, which is left
        // empty.
        findViewById(R.id.bt0).setOnClickListener(this);
        findViewById(R.id.bt1).setOnClickListener(this);
        findViewById(R.id.bt2).setOnClickListener(this);
        findViewById(R.id.bt3).setOnClickListener(this);
        findViewById(R.id.bt4).setOnClickListener(this);
        findViewById(R.id.bt5).setOnClickListener(this);
        findViewById(R.id.bt6).setOnClickListener(this);
        findViewById(R.id.bt7).setOnClickListener(this);
        findViewById(R.id.bt8).setOnClickListener(this);
        findViewById(R.id.bt9).setOnClickListener(this);
        findViewById(R.id.btPlus).setOnClickListener(this);
        findViewById(R.id.bt0).setOnClickListener(this);
        findViewById(R.id.btDel).setOnClickListener(this);
        findViewById(R.id.btChiama).setOnClickListener(this);
        findViewById(R.id.btRegistroChiamate).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with the slide pair named in the resources, applied
        // after the back navigation.
        overridePendingTransition(R.anim.activity_from_below, R.anim.activity_to_below);
    }

    @Override
    public void onClick(View clickedButton) {
        String numero = "";
        TextView tvPhone = ((TextView) findViewById(R.id.tvPhoneNumber));
        if (clickedButton.getId() == R.id.bt1) {
            tvPhone.setText(tvPhone.getText().toString() + "1");
        } else if (clickedButton.getId() == R.id.bt2) {
            tvPhone.setText(tvPhone.getText().toString() + "2");
        } else if (clickedButton.getId() == R.id.bt3) {
            tvPhone.setText(tvPhone.getText().toString() + "3");
        } else if (clickedButton.getId() == R.id.bt4) {
            tvPhone.setText(tvPhone.getText().toString() + "4");
        } else if (clickedButton.getId() == R.id.bt5) {
            tvPhone.setText(tvPhone.getText().toString() + "5");
        } else if (clickedButton.getId() == R.id.bt6) {
            tvPhone.setText(tvPhone.getText().toString() + "6");
        } else if (clickedButton.getId() == R.id.bt7) {
            tvPhone.setText(tvPhone.getText().toString() + "7");
        } else if (clickedButton.getId() == R.id.bt8) {
            tvPhone.setText(tvPhone.getText().toString() + "8");
        } else if (clickedButton.getId() == R.id.bt9) {
            tvPhone.setText(tvPhone.getText().toString() + "9");
        } else if (clickedButton.getId() == R.id.bt0) {
            tvPhone.setText(tvPhone.getText().toString() + "0");
        } else if (clickedButton.getId() == R.id.btPlus) {
            // A plus sign can only be the first character: pressing it with any text already
            // present does nothing.
            if (tvPhone.getText().length() == 0) tvPhone.setText("+");
        } else if (clickedButton.getId() == R.id.btDel) {
            numero = tvPhone.getText().toString();
            // Removes the last character; on empty text the guard avoids substring(0, -1), which
            // would throw.
            if (tvPhone.getText().length() > 0)
                tvPhone.setText(numero.substring(0, numero.length() - 1));
        } else if (clickedButton.getId() == R.id.btChiama) {
            // ACTION_CALL dials at once and needs CALL_PHONE at runtime, so without it only a
            // toast is shown. The number goes out as typed, e.g. "+3912" becomes the URI
            // tel:+3912.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                numero = "tel:" + tvPhone.getText().toString();
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(numero));
                startActivity(callIntent);
            }
            else {
                Toast.makeText(this, R.string.permission_error, Toast.LENGTH_LONG).show();
            }
        } else if(clickedButton.getId() == R.id.btRegistroChiamate){
            Intent showCallLog = new Intent();
            showCallLog.setAction(android.content.Intent.ACTION_VIEW);
            // The call-log directory MIME type asks the system for an app that lists calls.
            showCallLog.setType("vnd.android.cursor.dir/calls");
            startActivity(showCallLog);
        }

        // Runs after every key, including call and call log, using the width the view has on
        // screen at that moment.
        correctWidth(tvPhone, tvPhone.getWidth());

    }




    /**
     * Fits the text to the view width less 50 dp: shrinks by 1 px until the measured text is no
     * wider than that limit, or grows by 1 px until it reaches it. Example at density 3 with a
     * 1080 px wide view: maxw is 1080 − 150 = 930 px.
     */
    public void correctWidth(TextView pTV, int resizeWidth){
        Paint paint = new Paint();
        int maxw = (int) (resizeWidth - convertDpToPixel(50f,this));
        Rect bounds = new Rect();
        Typeface tf = pTV.getTypeface();
        paint.setTypeface(tf);
        float tv_fontSize = pTV.getTextSize();
        paint.setTextSize(tv_fontSize);
        String text = pTV.getText().toString();
        paint.getTextBounds(text, 0, text.length(), bounds);
        if (bounds.width() > maxw) {
            while (bounds.width() > maxw){
                tv_fontSize -= 1.0f;
                paint.setTextSize(tv_fontSize);
                paint.getTextBounds(text, 0, text.length(), bounds);
            }

        } else{
            // empty text never grows wider, so it is not enlarged
            if (text.length() > 0 && bounds.width() < maxw && tv_fontSize < convertDpToPixel(42f,this) ){
                // The 42 dp cap only decides whether growth starts; once started, the loop stops
                // at the first size whose measured width is at least maxw.
                while (bounds.width() < maxw){
                    tv_fontSize += 1.0f;
                    paint.setTextSize(tv_fontSize);
                    paint.getTextBounds(text, 0, text.length(), bounds);
                }
            }
        }





        // The computed size is in pixels, so COMPLEX_UNIT_PX keeps it from being scaled again as
        // sp.
        pTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv_fontSize);

    }

    /**
     * Scales dp by densityDpi / 160: at 480 dpi, 50 dp becomes 150 px and 42 dp becomes 126 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

}
