/*
 * A four-digit PIN keypad screen whose "auth_key" intent extra picks the mode: 0 sets a new PIN
 * entered twice, 1 removes the stored PIN after a match, and 2 unlocks the app. Digit and
 * backspace buttons edit the hidden pinInput, whose TextWatcher calls onPinEntered. onPinEntered
 * redraws the dots and, at four characters, hands off to the handler for the mode. Results are
 * drawn by applyAuthState, and each follow-up step runs later through postDelayedAction on one
 * shared Handler. The PIN is kept in TinyDB under the key "Build". onResume resets the screen, and
 * so does onPause unless a success was shown.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.TinyDB;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class ActivityAuthentication extends Activity {

    /**
     * Plain dots, always visible; applyAuthState shows the green or red copy over them, and
     * refreshDigits checks all three sets together so whichever is showing matches the entry
     * length.
     */
    public RadioButton dot1, dot2, dot3, dot4;
    public TextView digit1Label, digit2Label, digit3Label, digit4Label;
    public RadioButton greenDot1, greenDot2, greenDot3, greenDot4;
    public TextView titleText;
    public RadioButton redDot1, redDot2, redDot3, redDot4;
    public EditText pinInput;
    public TextView showPinToggle;

    /**
     * First entry in set-PIN mode: null means the next four digits are the first entry, non-null
     * means they are the confirmation.
     */
    public String firstPin = null;
    public Vibrator vibrator;
    public TinyDB storage;

    /**
     * The single Handler all delayed steps share; postDelayedAction empties it before each post.
     */
    public Handler handler = new Handler();
    /**
     * Set only by the GREEN state; it keeps onPause from wiping the success screen while the
     * delayed finish is pending.
     */
    public boolean verified = false;
    /**
     * Mirrors pinInput's enabled flag; the TextWatcher reads it so text edits made while a result
     * is on screen do not trigger a new check.
     */
    public boolean inputEnabled = true;

    /**
     * NORMAL clears the entry and uses the theme text colour, GREEN marks a match, RED marks a
     * mismatch.
     */
    public enum AuthColor {NORMAL, GREEN, RED}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_Base_Light);

        setContentView(R.layout.activity_authentication);

        storage = new TinyDB(this);

        Utility.setNavigationBarColor(this,R.attr.colorNavigation);

        bindViews();
    }

    /**
     * Same as applyAuthState but keeps the current title.
     */
    public void setAuthState(boolean authenticationEnabled, AuthColor state) {
        applyAuthState(authenticationEnabled, state, null);
    }

    /**
     * Enables or disables input and recolours the title, labels and dots. A non-null title replaces
     * the title text.
     */
    @SuppressLint("MissingPermission")
    public void applyAuthState(boolean authenticationEnabled, AuthColor state, String title) {
        pinInput.setEnabled(authenticationEnabled);
        // Set before the switch because clearInput below fires the TextWatcher, which must already
        // see the new value to redraw the emptied dots.
        inputEnabled = authenticationEnabled;

        if (title != null) titleText.setText(title);

        // All coloured sets are hidden first, so after the switch only the set for the new state
        // is shown; NORMAL leaves just the plain dots.
        redDot1.setVisibility(View.GONE);
        redDot2.setVisibility(View.GONE);
        redDot3.setVisibility(View.GONE);
        redDot4.setVisibility(View.GONE);

        greenDot1.setVisibility(View.GONE);
        greenDot2.setVisibility(View.GONE);
        greenDot3.setVisibility(View.GONE);
        greenDot4.setVisibility(View.GONE);

        switch (state) {
            case RED:
                // RED with input enabled is the retry step, which empties the entry but stays red.
                // RED with input disabled is the first showing of a failure: it vibrates 200 ms,
                // shakes the title and keeps the four red dots filled.
                if (authenticationEnabled) clearInput();
                else{
                    vibrator.vibrate(200);
                    titleText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.authentication_shake));
                }
                titleText.setTextColor(ContextCompat.getColor(this, R.color.accentRed));
                digit1Label.setTextColor(ContextCompat.getColor(this, R.color.accentRed));
                digit2Label.setTextColor(ContextCompat.getColor(this, R.color.accentRed));
                digit3Label.setTextColor(ContextCompat.getColor(this, R.color.accentRed));
                digit4Label.setTextColor(ContextCompat.getColor(this, R.color.accentRed));

                redDot1.setVisibility(View.VISIBLE);
                redDot2.setVisibility(View.VISIBLE);
                redDot3.setVisibility(View.VISIBLE);
                redDot4.setVisibility(View.VISIBLE);
                break;

            case GREEN:
                // Marks success so onPause no longer resets the screen.
                verified = true;
                titleText.setTextColor(Utility.resolveColorAttr(this, R.attr.colorAccent));
                digit1Label.setTextColor(Utility.resolveColorAttr(this, R.attr.colorAccent));
                digit2Label.setTextColor(Utility.resolveColorAttr(this, R.attr.colorAccent));
                digit3Label.setTextColor(Utility.resolveColorAttr(this, R.attr.colorAccent));
                digit4Label.setTextColor(Utility.resolveColorAttr(this, R.attr.colorAccent));

                greenDot1.setVisibility(View.VISIBLE);
                greenDot2.setVisibility(View.VISIBLE);
                greenDot3.setVisibility(View.VISIBLE);
                greenDot4.setVisibility(View.VISIBLE);
                break;

            case NORMAL:
                clearInput();
                titleText.setTextColor(Utility.resolveColorAttr(this, R.attr.textColorAuth));
                digit1Label.setTextColor(Utility.resolveColorAttr(this, R.attr.textColorAuth));
                digit2Label.setTextColor(Utility.resolveColorAttr(this, R.attr.textColorAuth));
                digit3Label.setTextColor(Utility.resolveColorAttr(this, R.attr.textColorAuth));
                digit4Label.setTextColor(Utility.resolveColorAttr(this, R.attr.textColorAuth));
                break;
        }
    }

    /**
     * Dot n in every set is checked when the entry has at least n characters, and label n gets the
     * nth character. For example, "37" checks dots 1 and 2 and sets the labels to "3", "7", "",
     * "". Characters past the fourth are not shown.
     */
    public final void refreshDigits() {
        int len = pinInput.length();
        dot1.setChecked(len >= 1);
        dot2.setChecked(len >= 2);
        dot3.setChecked(len >= 3);
        dot4.setChecked(len >= 4);

        redDot1.setChecked(len >= 1);
        redDot2.setChecked(len >= 2);
        redDot3.setChecked(len >= 3);
        redDot4.setChecked(len >= 4);

        greenDot1.setChecked(len >= 1);
        greenDot2.setChecked(len >= 2);
        greenDot3.setChecked(len >= 3);
        greenDot4.setChecked(len >= 4);

        digit1Label.setText(len >= 1 ? String.valueOf(pinInput.getText().charAt(0)) : "");
        digit2Label.setText(len >= 2 ? String.valueOf(pinInput.getText().charAt(1)) : "");
        digit3Label.setText(len >= 3 ? String.valueOf(pinInput.getText().charAt(2)) : "");
        digit4Label.setText(len >= 4 ? String.valueOf(pinInput.getText().charAt(3)) : "");
    }

    /**
     * In unlock mode the whole task is closed through ActivityCompat.finishAffinity so nothing
     * behind the lock stays open. Other modes finish only this screen without setting a result.
     */
    public void onCancel() {
        // A missing extra reads as -1, so only the unlock mode (2) closes the whole task.
        int authKey = getIntent().getIntExtra("auth_key", -1);

        if (authKey == 2) {
            ActivityCompat.finishAffinity(this);
        } else {
            finish();
        }
    }

    /**
     * Must run after setContentView, since every field is filled from the inflated layout here.
     */
    @SuppressLint("WrongConstant")
    public final void bindViews() {
        dot1 = findViewById(R.id.mRad1);
        dot2 = findViewById(R.id.mRad2);
        dot3 = findViewById(R.id.mRad3);
        dot4 = findViewById(R.id.mRad4);

        greenDot1 = findViewById(R.id.mRad1Green);
        greenDot2 = findViewById(R.id.mRad2Green);
        greenDot3 = findViewById(R.id.mRad3Green);
        greenDot4 = findViewById(R.id.mRad4Green);

        redDot1 = findViewById(R.id.mRad1Red);
        redDot2 = findViewById(R.id.mRad2Red);
        redDot3 = findViewById(R.id.mRad3Red);
        redDot4 = findViewById(R.id.mRad4Red);

        digit1Label = findViewById(R.id.mRad1Text);
        digit2Label = findViewById(R.id.mRad2Text);
        digit3Label = findViewById(R.id.mRad3Text);
        digit4Label = findViewById(R.id.mRad4Text);

        titleText = findViewById(R.id.mTitle);
        pinInput = findViewById(R.id.mEditText);
        showPinToggle = findViewById(R.id.mShowPinCode);

        // Used only when a wrong PIN is first shown.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        View backButton = findViewById(R.id.authBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the last character; on an empty entry it does nothing. Each removal
                // fires the TextWatcher.
                int len = pinInput.getText().length();
                if (len > 0)
                    pinInput.getText().delete(len - 1, len);
            }
        });

        View zero = findViewById(R.id.auth0);
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends through the Editable, which works even while pinInput is disabled; the
                // TextWatcher then skips onPinEntered because inputEnabled is false.
                pinInput.getText().append("0");
            }
        });

        View one = findViewById(R.id.auth1);
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinInput.getText().append("1");
            }
        });

        View two = findViewById(R.id.auth2);
        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinInput.getText().append("2");
            }
        });

        View three = findViewById(R.id.auth3);
        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinInput.getText().append("3");
            }
        });

        View four = findViewById(R.id.auth4);
        four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinInput.getText().append("4");
            }
        });

        View five = findViewById(R.id.auth5);
        five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinInput.getText().append("5");
            }
        });

        View six = findViewById(R.id.auth6);
        six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinInput.getText().append("6");
            }
        });

        View seven = findViewById(R.id.auth7);
        seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinInput.getText().append("7");
            }
        });

        View eight = findViewById(R.id.auth8);
        eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinInput.getText().append("8");
            }
        });

        View nine = findViewById(R.id.auth9);
        nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinInput.getText().append("9");
            }
        });

        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for every change, including the clears made by clearInput.
                if (inputEnabled) onPinEntered();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View cancelButton = findViewById(R.id.authCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        TextView showPinButton = findViewById(R.id.mShowPinCode);
        showPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the digit labels and white dots based on digit1Label's current visibility.
                // The button text is read afterwards, so it reflects the new state: when the
                // labels have just become visible it reads auth_pin_hide.
                setPinVisibility(digit1Label.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                showPinToggle.setText(digit1Label.getVisibility() == View.GONE ? R.string.auth_pin_show : R.string.auth_pin_hide);
            }
        });
    }

    /**
     * Runs on every text change; refreshDigits comes first so each digit shows at once, and the
     * mode handler runs only once at least four characters are present.
     */
    public void onPinEntered() {
        refreshDigits();

        if (pinInput.length() < 4) return;

        // Any value other than 0, 1 or 2, including a missing extra, shows an error and closes the
        // screen.
        int authKey = getIntent().getIntExtra("auth_key", -1);

        // 0: set a new PIN, 1: remove the PIN, 2: unlock the app
        if (authKey == 0)
            handleSetPin();
        else if (authKey == 1)
            verifyForRemoval();
        else if (authKey == 2)
            verifyForEntry();
        else {
            Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Compares the entry with the value stored under "Build". On a match it shows green, then
     * after 400 ms opens the next screen and finishes. On a mismatch it shows red with a shake,
     * then after 400 ms clears the entry for another try.
     */
    public final void verifyForEntry() {
        Runnable afterDelay;
        if (pinInput.getText().toString().equals(storage.getString("Build", null))) {
            applyAuthState(false, AuthColor.GREEN, getString(R.string.pin_code_successful));

            afterDelay = new Runnable() {
                @Override
                public void run() {
                    // An "activity" extra of 1 goes to ActivityConsole, and anything else,
                    // including a missing extra, goes to StartActivity; auth_key 0 is passed on to
                    // the next screen.
                    Intent intent = getIntent().getIntExtra("activity", 0) == 1 ? new Intent(ActivityAuthentication.this, ActivityConsole.class) : new Intent(ActivityAuthentication.this, StartActivity.class);
                    intent.putExtra("auth_key", 0);
                    startActivity(intent);
                    finish();
                }
            };
        } else {
            applyAuthState(false, AuthColor.RED, getString(R.string.auth_pin_wrong));

            afterDelay = new Runnable() {
                @Override
                public void run() {
                    setAuthState(true, AuthColor.RED);
                    // The entry is now empty, so this only unchecks the dots and returns at the
                    // length check.
                    onPinEntered();
                }
            };
        }

        postDelayedAction(afterDelay, 400);
    }

    /**
     * Same match and mismatch flow as verifyForEntry, but a match deletes the stored PIN and
     * returns RESULT_OK to the caller instead of opening a screen.
     */
    public final void verifyForRemoval() {
        Runnable afterDelay;
        if (pinInput.getText().toString().equals(storage.getString("Build", null))) {
            // Deleted before the success state is drawn, so the PIN is already gone even if the
            // screen closes before the delayed finish runs.
            storage.remove("Build");

            applyAuthState(false, AuthColor.GREEN, getString(R.string.remove_successful));

            afterDelay = new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            };
        } else {
            applyAuthState(false, AuthColor.RED, getString(R.string.auth_pin_wrong));

            afterDelay = new Runnable() {
                @Override
                public void run() {
                    setAuthState(true, AuthColor.RED);
                    onPinEntered();
                }
            };
        }

        postDelayedAction(afterDelay, 400);
    }

    /**
     * A three-way step with different delays. A first entry is saved and the re-enter prompt
     * follows after 100 ms. A matching confirmation is stored and the screen finishes with
     * RESULT_OK after 400 ms. A mismatch shows red for 650 ms, then goes back to a fresh first
     * entry.
     */
    public final void handleSetPin() {
        Runnable afterDelay;
        int delay;

        if (firstPin == null) {
            // Input stays enabled here, so the fourth dot remains filled until the delayed NORMAL
            // state clears it.
            firstPin = pinInput.getText().toString();

            afterDelay = new Runnable() {
                @Override
                public void run() {
                    applyAuthState(true, AuthColor.NORMAL, getString(R.string.auth_pin_reenter));
                }
            };

            delay = 100;
        } else if (firstPin.equals(pinInput.getText().toString())) {
            // The PIN is written only when both entries match.
            storage.putString("Build", firstPin);

            applyAuthState(false, AuthColor.GREEN, getString(R.string.pin_successfully_set));

            afterDelay = new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            };

            delay = 400;
        } else {
            // Dropped before the red state so the next four digits count as a new first entry, not
            // a second confirmation.
            clearFirstPin();

            applyAuthState(false, AuthColor.RED, getString(R.string.auth_pin_wrong));

            afterDelay = new Runnable() {
                @Override
                public void run() {
                    applyAuthState(true, AuthColor.NORMAL, getString(R.string.auth_pin_enter));

                    onPinEntered();
                }
            };

            delay = 650;
        }

        postDelayedAction(afterDelay, delay);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button, so in unlock mode it also closes the whole task.
        onCancel();
    }

    /**
     * Returns to a blank first-entry screen: empty input, no saved first entry, digits hidden and
     * the toggle reading "show". Clearing firstPin means set-PIN mode restarts from the first
     * entry.
     */
    public final void resetToEntry() {
        clearInput();
        clearFirstPin();
        setPinVisibility(View.GONE);
        showPinToggle.setText(digit1Label.getVisibility() == View.GONE ? R.string.auth_pin_show : R.string.auth_pin_hide);

        applyAuthState(true, AuthColor.NORMAL, getString(R.string.auth_pin_enter));
    }

    @Override
    public void onPause() {
        // Skipped after a success so the green state and its pending finish stay in place;
        // otherwise a half-typed PIN is wiped when the screen is left.
        if (!verified) resetToEntry();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the starting title and
        // colours come from here.
        resetToEntry();
    }

    public final void clearInput() {
        pinInput.setText("");
    }

    public final void clearFirstPin() {
        firstPin = null;
    }

    public final void postDelayedAction(Runnable action, int delay) {
        // Passing null removes every pending post on this handler, so only the most recently
        // scheduled step can run.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(action, delay);
    }

    /**
     * The white dots appear and disappear together with the digit labels; they are looked up by id
     * on each call, not kept in fields.
     */
    public void setPinVisibility(int visibility) {
        digit1Label.setVisibility(visibility);
        digit2Label.setVisibility(visibility);
        digit3Label.setVisibility(visibility);
        digit4Label.setVisibility(visibility);
        findViewById(R.id.mRad1White).setVisibility(visibility);
        findViewById(R.id.mRad2White).setVisibility(visibility);
        findViewById(R.id.mRad3White).setVisibility(visibility);
        findViewById(R.id.mRad4White).setVisibility(visibility);
    }
}
