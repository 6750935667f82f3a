/*
 * onCreate either leaves at once for MainActivity or builds the form and wires the sign-in and
 * register buttons. login validates both fields, posts them as form parameters through the shared
 * Volley queue and disables the button. The success listener parses the JSON answer into a User
 * and stores it before openMain. Every failure path re-enables the button, and an HTTP error with
 * a body becomes a toast chosen by status code.
 */
package com.bravizo.effeecc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.bravizo.effeecc.models.User;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs the user in with email and password, stores the answer's id and token, then opens
 * MainActivity. A user already stored skips this screen.
 */
public class LoginActivity extends AppCompatActivity {

    private String TAG = "LoginActivity";

    private EditText inputEmail, inputPassword;
    private TextInputLayout inputLayoutEmail, inputLayoutPassword;
    private Button btnLogin;
    /**
     * Kept so the anonymous click listener can start an activity, since this inside the listener
     * is the listener.
     */
    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so a returning user never inflates the form; the return
        // skips all view setup below.
        if (MyApplication.getInstance().getPrefManager().getUser() != null) {
            openMain();
            return;
        }

        setContentView(R.layout.activity_login);

        ctx = this;
        // Enforce portrait orientation where configured:
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        inputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email);
        inputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_password);
        inputEmail = (EditText) findViewById(R.id.input_email);
        inputPassword = (EditText) findViewById(R.id.input_password);
        btnLogin = (Button) findViewById(R.id.btn_login);

        inputEmail.setMaxLines(1);
        inputPassword.setMaxLines(1);
        // Combining the text class with the password variation masks the typed characters.
        inputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });

        findViewById(R.id.btn_register_link).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(ctx, RegistrationActivity.class));
            }
        });
    }

    /**
     * finish drops this screen from the back stack, so Back from MainActivity does not return to
     * the form.
     */
    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Checks the fields, then posts E and P to the login endpoint.
     */
    private void login() {
        // Short-circuit: when the email is invalid the password is not checked, so only one field
        // shows an error and takes focus.
        if (!validateEmail() || !validatePassword()) {
            return;
        }

        // Trimmed the same way as in validateEmail, so the sent email is the one that passed the
        // check; the password is sent untrimmed.
        final String email = inputEmail.getText().toString().trim();
        final String pwd = inputPassword.getText().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, EndPoints.LOGIN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DebugLog.d(TAG, "Login response: " + response);
                        try {
                            // getString throws JSONException when Id or Token is missing, which
                            // lands in the catch below and stores nothing.
                            JSONObject obj = new JSONObject(response);
                            User user = new User(obj.getString("Id"), obj.getString("Token"), email);
                            MyApplication.getInstance().getPrefManager().storeUser(user);
                            openMain();
                        } catch (JSONException e) {
                            DebugLog.e(TAG, "json parsing error: " + e.getMessage());
                            // Re-enabled only on failure; on success the activity finishes through
                            // openMain.
                            btnLogin.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // networkResponse is null when no HTTP answer arrived, such as after a
                        // timeout or with no connection; that case goes to the else branch.
                        NetworkResponse response = error.networkResponse;
                        btnLogin.setEnabled(true);
                        if ((response != null) && (response.data != null)) {
                            DebugLog.d(TAG, "Volley error: " + error.getMessage() + ", code: " + response);
                            String errMsg;

                            // For example, a 401 answer shows wrong_credentials; codes other than
                            // 401, 400 and 500 show the Volley error message.
                            switch (response.statusCode) {
                                case 401:
                                    errMsg = getString(R.string.wrong_credentials);
                                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                                    break;
                                case 400:
                                    errMsg = getString(R.string.params_not_valid);
                                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    errMsg = getString(R.string.internal_server_error);
                                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(),
                                            "Error: " + error.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                        else {
                            // Without an HTTP answer no toast appears, only a debug log of the
                            // error's class name.
                            String errText = error.getClass().getSimpleName();
                            if (!TextUtils.isEmpty(errText)) {
                                DebugLog.d("Effe ECC", "Volley error: " + errText);
                            }
                        }
                    }
                }
        )
        {

            @Override
            protected Map<String, String> getParams() {
                // Volley sends these map entries as a form-encoded POST body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("E", email);
                params.put("P", pwd);
                return params;
            }

        };

        // Disabled until the answer arrives, so a second tap sends nothing.
        btnLogin.setEnabled(false);
        // The request is tagged with the application's tag before it joins the single app-wide
        // queue.
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * An empty or malformed address sets the error and moves focus. A valid one clears it with
     * setErrorEnabled(false), which also removes the space kept for the error.
     */
    private boolean validateEmail() {
        String email = inputEmail.getText().toString().trim();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            inputLayoutEmail.setError(getString(R.string.err_msg_email));
            inputEmail.requestFocus();
            return false;
        } else {
            inputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Only emptiness is checked here; any non-empty password is sent.
     */
    private boolean validatePassword() {
        if (inputPassword.getText().toString().isEmpty()) {
            inputLayoutPassword.setError(getString(R.string.err_msg_password));
            inputPassword.requestFocus();
            return false;
        } else {
            inputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }
}
