/*
 * Lets the user set or change the app's PIN code, which is stored as a system parameter through
 * DataManager. onCreate reads the stored PIN once and picks the layout: with no PIN yet, the
 * old-PIN field is hidden and only the new PIN and its repeat are asked for. On confirm, the
 * inputs are checked against the stored PIN and each other; a mismatch clears every field, and a
 * match writes the new PIN, shows a confirmation popup, returns RESULT_OK and finishes. Back is
 * ignored, so leaving without saving only happens through the action-bar home item.
 */
package com.calrevia.smart.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.PopupActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.TranslationManager;

public class EditPinCodeActivity extends SmartActivity {

    private TranslationManager tm = null;
    private DataManager dm = null;

    private EditText oldPinCodeEditText = null;
    private EditText newPinCodeEditText = null;
    private EditText newRepeatedPinCodeEditText = null;


    /**
     * Read once in onCreate and never refreshed, and the confirm check compares against this copy.
     * An empty string means no PIN has been set yet.
     */
    String storedPinCode = "";

    private Button confirmButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pin_code);

        Context context = getBaseContext();

        tm = TranslationManager.getInstance(context);

        setTitle(tm.getString(R.string.setpincode));

        int color = this.getResources().getColor(R.color.dark_blue);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(color));

        dm = DataManager.getInstance(context);
        storedPinCode = dm.readSysParam(DataManager.SysParamKey.pinCodeValue, "");


        oldPinCodeEditText = (EditText) findViewById(R.id.activity_edit_pin_code_old_pin_code_edittext);
        newPinCodeEditText = (EditText) findViewById(R.id.activity_edit_pin_code_new_pin_code_edittext);
        newRepeatedPinCodeEditText = (EditText) findViewById(R.id.activity_edit_pin_code_new_repeated_pin_code_edittext);

        // first time editing pin code. Change UI a bit
        if (storedPinCode.isEmpty()) {
            oldPinCodeEditText.setVisibility(View.GONE);
            newPinCodeEditText.setHint(tm.getString(R.string.enterpincode));
            newRepeatedPinCodeEditText.setHint(tm.getString(R.string.enterpincodeagain));
        }
        else {
            oldPinCodeEditText.setHint(tm.getString(R.string.enteroldpincode));
            newPinCodeEditText.setHint(tm.getString(R.string.enternewpincode));
            newRepeatedPinCodeEditText.setHint(tm.getString(R.string.enternewpincodeagain));
        }
        clearEditTexts();

        // use custom text if it exists
        String text = getIntent().getStringExtra("text");
        if (text != null && !text.isEmpty()) {
            TextView textView = (TextView) findViewById(R.id.activity_edit_pin_code_info_text);
            textView.setText(text);
        }

        confirmButton = (Button) findViewById(R.id.activity_edit_pin_code_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check new passcode and repeated new passcode
                String newPin = newPinCodeEditText.getEditableText().toString();
                String newRepPin = newRepeatedPinCodeEditText.getEditableText().toString();

                // On first use, an empty repeat entry only clears the fields. If the first field
                // is also filled, the else branch still fails because the two new entries differ.
                if (storedPinCode.isEmpty() && newRepPin.isEmpty())
                    clearEditTexts();
                else {
                    // Check old pin code and new pin codes
                    String oldPin = oldPinCodeEditText.getEditableText().toString();

                    // On first use, the hidden old field stays empty and so equals the empty
                    // stored PIN, which means only the two new entries must match. With a stored
                    // PIN, matching old and new entries are accepted even when both new entries
                    // are empty. That saves an empty PIN, and the next visit then shows the
                    // first-time layout.
                    if (!oldPin.equals(storedPinCode) || !newPin.equals(newRepPin)) {
                        clearEditTexts();
                    }
                    else {
                        saveDataAndFinish(newPin, Activity.RESULT_OK);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_pin_code, menu);
        return true;
    }

    /**
     * Home closes the screen without saving or setting a result, so the caller gets Android's
     * default RESULT_CANCELED.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                value = super.onOptionsItemSelected(item);
        }
        return value;
    }

    /**
     * The popup is started before finish(), so it is shown after this screen closes. The result is
     * set before finish() so that it reaches the caller.
     */
    private void saveDataAndFinish(String newPin, int result) {
        dm.writeSysParam(DataManager.SysParamKey.pinCodeValue, newPin);
        showPopup("", tm.getString(R.string.thepincodehasnowbeensaved), tm.getString(R.string.close), "");
        setResult(result, new Intent());
        finish();
    }


    private void clearEditTexts() {
        oldPinCodeEditText.setText("");
        newPinCodeEditText.setText("");
        newRepeatedPinCodeEditText.setText("");
    }

    /**
     * Leaving this body empty swallows the back key, so the PIN screen cannot be dismissed that
     * way.
     */
    @Override
    public void onBackPressed() {
        // disable default back button
    }

    private void showPopup(String title, String text, String button1Text, String button2Text) {
        Intent intent = new Intent(getBaseContext(), PopupActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("button1Text", button1Text);
        intent.putExtra("button2Text", button2Text);
        startActivity(intent);
    }
}
