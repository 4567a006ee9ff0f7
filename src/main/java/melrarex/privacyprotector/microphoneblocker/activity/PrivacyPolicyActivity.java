/*
 * Shows a policy consent screen whose accept button stays disabled until the user ticks the
 * checkbox. Accepting sets the in-memory PrivacyScan flag, stores "policy_accepted" through the
 * inherited db and closes the screen. Declining closes the screen without writing anything. The
 * view1 element opens PrivacyPolicyActivityShow with the extra "view" set to 0.
 */
package melrarex.privacyprotector.microphoneblocker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.privacyScan.PrivacyScan;
import melrarex.privacyprotector.microphoneblocker.utility.BasicActivity;
import melrarex.privacyprotector.microphoneblocker.utility.view.MainButton;

public class PrivacyPolicyActivity extends BasicActivity {
    public MainButton acceptButton,declineButton;
    /**
     * Tracks the checkbox state and drives refreshAcceptButton.
     */
    public boolean accepted = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agb);

        acceptButton = findViewById(R.id.mSkip);
        declineButton = findViewById(R.id.mSkip2);
        AppCompatCheckBox checkbox = findViewById(R.id.checkbox1);
        LinearLayout checkboxRow = findViewById(R.id.text1);

        // Runs before any listener is attached, so the accept button starts in its disabled state.
        refreshAcceptButton();

        checkboxRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the row toggles the checkbox; performClick fires the change
                // listener below just as a direct tap would.
                checkbox.performClick();
            }
        });

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                accepted = isChecked;
                refreshAcceptButton();
            }
        });

        findViewById(R.id.view1).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                PrivacyPolicyActivity.this.startActivity(new Intent(PrivacyPolicyActivity.this,PrivacyPolicyActivityShow.class).putExtra("view",0));
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set on the shared instance for the running app, and the stored value
                // keeps the acceptance.
                PrivacyScan.getInstance().enabledFlag = true;
                db.putBoolean("policy_accepted", true);
                finish();
            }
        });

        // The decline button is styled red and, unlike accept, is always enabled.
        declineButton.setMode(MainButton.ButtonMode.Red);
        declineButton.setText(getString(R.string.decline));

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Sets mode, text and enabled state together so the look and the clickability stay in step.
     */
    public void refreshAcceptButton(){
        if(!accepted){
            acceptButton.setMode(MainButton.ButtonMode.Disabled);
            acceptButton.setText(getString(R.string.accept));
            acceptButton.setEnabled(false);
        }
        else{
            acceptButton.setMode(MainButton.ButtonMode.Green);
            acceptButton.setText(getString(R.string.accept));
            acceptButton.setEnabled(true);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home item closes the screen like decline does, storing nothing.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
