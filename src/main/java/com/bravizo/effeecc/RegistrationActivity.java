/*
 * Collects an email, a password and its confirmation, checks them, and posts them to the
 * registration endpoint through the application's Volley request queue. Each field rechecks itself
 * as it is edited, setting or clearing the error on its TextInputLayout. Whether the two passwords
 * match is checked only when Register is pressed. The button is disabled while a request is
 * pending. An error re-enables it and, when a response body is present, shows a toast chosen by
 * HTTP status. A success shows a dialog saying a confirmation email was sent, and its OK button
 * closes the screen.
 */
package com.bravizo.effeecc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bravizo.effeecc.app.EndPoints;
import com.bravizo.effeecc.app.MyApplication;
import com.bravizo.effeecc.helper.DebugLog;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegistrationActivity extends AppCompatActivity {

    private String TAG = "LoginActivity";

    private EditText inputEmail, inputPassword, confirmPassword;
    private TextInputLayout inputLayoutEmail, inputLayoutPassword, inputLayoutConfirmPassword;
    private Button btnRegister;
    boolean activityVisible;
    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ctx = this;
        // Enforce portrait orientation where configured:
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        TextView aliasLabel;
        aliasLabel = (TextView) findViewById(R.id.textViewAlias);

        inputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_password);
        inputLayoutConfirmPassword = (TextInputLayout) findViewById(R.id.input_layout_confirm_password);
        inputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email);
        inputPassword = (EditText) findViewById(R.id.input_password);
        confirmPassword = (EditText) findViewById(R.id.input_confirm_password);
        inputEmail = (EditText) findViewById(R.id.input_email);
        btnRegister = (Button) findViewById(R.id.btn_register);

        // Both password fields are single-line and hide their characters.
        inputPassword.setMaxLines(1);
        inputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputPassword.addTextChangedListener(new MyTextWatcher(inputPassword));
        confirmPassword.setMaxLines(1);
        confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPassword.addTextChangedListener(new MyTextWatcher(confirmPassword));
        inputEmail.setMaxLines(1);
        // Each watcher knows its own field and revalidates only that field after every edit.
        inputEmail.addTextChangedListener(new MyTextWatcher(inputEmail));


        // Register Button Click event
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                register();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.d("Effe ECC","onStart call");

        activityVisible = true;


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.d("Effe ECC","onPause call");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.d("Effe ECC","onStop call");

        activityVisible = false;

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * initiating registration request
     */
    private void register() {
        // The checks run in this order and stop at the first failure, so only one field gets an
        // error and focus at a time. The match check comes last, once both passwords are present.
        if (!validatePassword()) {
            return;
        }

        if (!validateEmail()) {
            return;
        }

        if (!validateConfirmPassword()) {
            return;
        }

        // The password is sent exactly as typed, while validatePassword checks it trimmed. The
        // email is trimmed both for checking and for sending.
        final String pwd = inputPassword.getText().toString();
        final String email = inputEmail.getText().toString().trim();

        if (!checkConfirmPassword()) {
            return;
        }


        // Volley delivers both listeners on the main thread, so they can touch views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, EndPoints.REGISTRATION,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        android.util.Log.e(TAG, "Registration response: " + response);
                        // The user may have left meanwhile; a dialog needs a live window.
                        if (isFinishing()) {
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        String confMsg = ctx.getString(R.string.confirmation_email_sent);
                        builder.setMessage(confMsg)
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // Closing the dialog also closes the screen, which is why
                                        // the button is not re-enabled on success.
                                        finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        // The button is re-enabled on every error so the user can retry.
                        btnRegister.setEnabled(true);
                        // Only a response with a body gets a status-specific toast. A null
                        // response, as when no connection was made, is only logged and the user
                        // sees no message.
                        if ((response != null) && (response.data != null)) {
                            DebugLog.d(TAG,"Volley error: " + error.getMessage()+ ", code: " + response);
                            String errMsg;

                            // Statuses map to fixed messages: 400 to invalid parameters, 409 to an
                            // email already registered, 302 to an email present and confirmed, and
                            // 500 to a server error.
                            switch (response.statusCode) {
                                case 400:
                                    errMsg = getString(R.string.params_not_valid);
                                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                                    break;
                                case 409:
                                    errMsg = getString(R.string.email_already_present_error);
                                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                                    break;
                                case 302:
                                    errMsg = getString(R.string.email_present_and_confirmed);
                                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    errMsg = getString(R.string.internal_server_error);
                                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                                    break;
                                // Any other status shows Volley's raw error message.
                                default:
                                    Toast.makeText(getApplicationContext(),
                                            "Error: " + error.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                        else {
                            // The simple class name, such as TimeoutError, identifies the kind of
                            // failure in the log.
                            String errText = error.getClass().getSimpleName();
                            if (!TextUtils.isEmpty(errText)) {
                                DebugLog.d("Effe ECC","Volley error: "+errText);
                            }
                        }
                    }
                }
        )
        {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to register url
                Map<String, String> params = new HashMap<String, String>();

                params.put("E", email);
                params.put("P", pwd);

                // Locale.toString puts the language first, as in "it_IT", so the first two
                // characters, "it", are sent as the language code.
                String sLang = String.valueOf(Locale.getDefault());
                sLang = sLang.substring(0,2);
                params.put("L", sLang);

                // the password is left out of the log
                android.util.Log.e(TAG, "params: E=" + email + ", L=" + sLang);

                return params;
            }

        };

        // Adding request to request queue
        btnRegister.setEnabled(false);
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Forces the soft keyboard visible only when the view actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private boolean validatePassword() {
        // The strength rule is applied by PasswordValidator to the trimmed text. A failing
        // password gets the strong-password error and focus.
        PasswordValidator passwordValidator = new PasswordValidator();

        if (!passwordValidator.validate(inputPassword.getText().toString().trim())) {
            inputLayoutPassword.setError(getString(R.string.err_strong_password));
            requestFocus(inputPassword);
            return false;
        } else {
            inputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Only checks that the confirmation is not blank. Whether it equals the password is left to
     * checkConfirmPassword.
     */
    private boolean validateConfirmPassword() {
        if (confirmPassword.getText().toString().trim().isEmpty()) {
            inputLayoutConfirmPassword.setError(getString(R.string.err_msg_password));
            requestFocus(confirmPassword);
            return false;
        } else {
            inputLayoutConfirmPassword.setErrorEnabled(false);
        }

        return true;
    }

    private boolean checkConfirmPassword() {
        // Compares the untrimmed texts exactly, so a trailing space in one field counts as a
        // mismatch.
        if (confirmPassword.getText().toString().compareTo(inputPassword.getText().toString()) != 0) {
            inputLayoutConfirmPassword.setError(getString(R.string.err_confirm_password));
            requestFocus(confirmPassword);
            return false;
        } else {
            inputLayoutConfirmPassword.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateEmail() {
        String email = inputEmail.getText().toString().trim();

        // Blank or malformed addresses, as judged by Patterns.EMAIL_ADDRESS, get the email error
        // and focus.
        if (email.isEmpty() || !isValidEmail(email)) {
            inputLayoutEmail.setError(getString(R.string.err_msg_email));
            requestFocus(inputEmail);
            return false;
        } else {
            inputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Has no side effects. TextUtils.isEmpty also returns true for null, so a null string is
     * rejected before the pattern runs.
     */
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        /**
         * Runs after each change, so a field's error appears as soon as the user starts typing and
         * clears once the text passes.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.input_password:
                    validatePassword();
                    break;
                case R.id.input_confirm_password:
                    validateConfirmPassword();
                    break;
                case R.id.input_email:
                    validateEmail();
                    break;
            }
        }
    }
}
