/*
 * Shows a six-digit PIN prompt with six circle indicators, and when the typed value is in the
 * site's PIN set it sends a local broadcast and closes. onCreate wires everything up: it reads the
 * PinType extra for the label, loads the valid PINs, keeps the input focused with the keyboard up,
 * and waits for the first layout pass to build the circles, because their spacing depends on the
 * container's measured width. Each text change runs afterTextChanged, which checks complete
 * entries, vibrates, and redraws the circles through updateCircles. The prompt is finished
 * whenever the activity stops.
 */
package com.welvito.androidfilter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvito.androidfilter.R;
import com.welvito.androidfilter.util.Util;
import com.welvito.androidfilter.util.preferences.Preferences;

import java.util.Set;

public class PinActivity extends AppCompatActivity {

    private static final String LOG_TAG = "[PinActivity]";

    /**
     * Action of the local broadcast sent on a correct PIN; receivers register for this string.
     */
    public static final String BROADCAST_ACTION_PIN_SUCCESS = "com.welvito.androidfilter.PIN_CORRECT";

    private EditText pinInput;
    /**
     * Valid six-character PINs for the current site, matched by exact string equality.
     */
    private Set<String> pins;
    /**
     * One indicator per PIN digit; the length 6 here matches the six-character check in
     * afterTextChanged and drives the spacing in createCircles.
     */
    private ImageView[] circles = new ImageView[6];
    /**
     * Stays false until createCircles runs after layout, so text changes before then skip the
     * redraw.
     */
    private boolean circlesInitialized = false;
    private Vibrator vibrator;
    private Handler handler;

    private GridLayout circleContainer;

    /**
     * Converts dp to pixels with the density scale densityDpi/160; at 480 dpi, 16 dp becomes 48
     * px.
     */
    private float dpToPixel(float dp) {
        Resources currentResources = getResources();
        DisplayMetrics displayMetrics = currentResources.getDisplayMetrics();

        return dp * (displayMetrics.densityDpi / 160f);
    }

    /**
     * Divides the container width left after the circles and horizontal padding evenly into
     * margins, half on each side of each circle. Example: width 600 px with 48 px circles (288 in
     * total) and no padding leaves 312 free, so the margin is 52, or 26 px on each side. Integer
     * division drops any remainder.
     */
    private void createCircles(int containerWidth) {
        GridLayout layout = findViewById(R.id.pin_image_wrap);
        int imageWidth = (int) dpToPixel(16);

        int totalSpaceNeeded = circles.length * imageWidth;
        int freeSpace = containerWidth - totalSpaceNeeded -
                circleContainer.getPaddingRight() - circleContainer.getPaddingLeft();
        int marginSize = freeSpace / circles.length;

        for (int i = 0; i < circles.length && !isFinishing(); i++) {
            ImageView image = new ImageView(this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = imageWidth;
            params.height = imageWidth;
            params.leftMargin = marginSize / 2;
            params.rightMargin = marginSize / 2;

            image.setLayoutParams(params);
            image.setImageResource(R.drawable.circle_empty);
            circles[i] = image;
            layout.addView(image);
        }
        // Set before the redraw so updateCircles fills circles for digits typed before layout
        // finished.
        circlesInitialized = true;
        updateCircles();
    }

    /**
     * LocalBroadcastManager delivers only within this app's process; the activity finishes right
     * after sending.
     */
    private void sendPinCorrectBroadcast() {
        Intent intentResult = new Intent(BROADCAST_ACTION_PIN_SUCCESS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
        finish();
    }

    private void setEditTextFocus() {
        // Focus alone does not raise the keyboard, so the input method is asked explicitly to show
        // it for pinInput.
        pinInput.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Fills circle i when the input holds more than i characters; with 3 typed, circles 0-2 are
     * filled and 3-5 are empty.
     */
    private void updateCircles() {
        if (!circlesInitialized) {
            return;
        }
        for (int i = 0; i < circles.length && !isFinishing(); i++) {
            if (pinInput.length() >= i + 1) {
                circles[i].setImageResource(R.drawable.circle_filled);
            }
            else {
                circles[i].setImageResource(R.drawable.circle_empty);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both the platform and the AppCompat no-title requests come before super.onCreate and
        // setContentView, because window features must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        setContentView(R.layout.dialog_pin);

        Intent parent = getIntent();
        // Callers must pass a PinType under the "type" extra; it is dereferenced for the label
        // without a null check.
        PinType type = (PinType) parent.getSerializableExtra("type");
        TextView label = findViewById(R.id.pin_label);
        label.setText(type.textToShow);

        pins = Util.getCurrentPins(Preferences.getSiteID(this));
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        pinInput = findViewById(R.id.pin_dialog_pin);

        findViewById(R.id.pin_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setEditTextFocus();
        // Any loss of focus is answered by taking focus back, unless the activity is finishing, so
        // typing always goes to the PIN field.
        pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !isFinishing()) {
                    setEditTextFocus();
                }
            }
        });

        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isFinishing()) {
                    return;
                }

                String value = s.toString();

                // A wrong six-character entry is cleared, and setText("") runs this watcher again
                // with an empty value, which resets every circle. Every change to any other
                // length, deletions included, gives a 50 ms vibration as key feedback.
                if (value.length() == 6) {
                    if (pins.contains(value)) {
                        sendPinCorrectBroadcast();
                    }
                    else {
                        pinInput.setText("");
                        vibrator.vibrate(200);
                    }
                }
                else {
                    vibrator.vibrate(50);
                }
                updateCircles();
                }
        });

        circleContainer = findViewById(R.id.pin_image_wrap);
        ViewTreeObserver viewTreeObserver = circleContainer.getViewTreeObserver();
        // Measured width is 0 before layout, so the circles are built on the first global layout;
        // the listener removes itself first so they are created only once.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                circleContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                createCircles(circleContainer.getMeasuredWidth());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops pending Handler work and releases service references when the activity is
        // destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        vibrator = null;
        handler = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Stopping, for example by switching to another app, finishes the prompt, so the PIN has
        // to be entered again the next time it opens.
        if (!isFinishing()) {
            finish();
        }
        super.onStop();
    }
}
