/*
 * Signs the user in with the typed email and password when the button is tapped. The keyboard is
 * hidden first, then FirebaseAuth reports back on a listener tied to this activity. Success hands
 * the Firebase user to the app's logged-in handling; failure shows the exception message in a
 * snackbar.
 */
package com.drarotro.shabookam;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.drarotro.shabookam.utils.ActionCommon;
import com.drarotro.shabookam.utils.InstabookUtility;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Sign-in with email and password through FirebaseAuth; the signed-in user is then made known to
 * the app by InstabookUtility.manageLoggedUser, which closes this screen.
 */
public class SignInGeneralActivity extends InstabookActivity implements View.OnClickListener {

    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_general);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        findViewById(R.id.sign_in_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ActionCommon.hideKeyboard(this);
        // Only the email is trimmed. The password is sent exactly as typed, spaces included.
        FirebaseAuth.getInstance()
                .signInWithEmailAndPassword(email.getText().toString().trim(), password.getText().toString())
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        InstabookUtility.INSTANCE.manageLoggedUser(this, task.getResult().getUser());
                    } else {
                        // String.valueOf turns a missing message into the text "null", so the
                        // snackbar never receives a null.
                        Snackbar.make(view, String.valueOf(task.getException().getMessage()), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
