/*
 * Login screen that picks a GAPN, connects to it through the shared GAPN client as the "uparent"
 * user and, on success, opens AcceptDeclineActivity in a fresh task. The GAPN comes either from
 * the text field or from one button per previously successful GAPN. Those GAPNs are kept as a JSON
 * array string under "pref_gapn_list", which saveGapn, loadGapnButtons and removeGapn each re-read
 * and rewrite whole. An empty entry falls back to "demoschool", which is never added to the saved
 * list.
 */
package com.brimero.school.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.connector.ConnectionListener;

import common.ui.dialog.util.DialogUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solravex.vtschool.R;
import com.brimero.school.app.AppPreferences;
import com.brimero.school.app.TheApp;
import com.brimero.school.services.MyFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginActivity extends AppCompatActivity {
    /**
     * GAPN of the attempt in progress; both shown callers set it before calling startLogin, which
     * reads it without a null check.
     */
    private String gapn;
    private ProgressDialog progressDialog;
    String[] gapnOptions = null;
    private int unusedCount = 0;
    private Button connectButton;
    private EditText gapnField;
    private AppPreferences prefs;

    /**
     * Shared by all saved-GAPN buttons: the button label is the GAPN, so a tap logs in with it
     * directly.
     */
    private View.OnClickListener gapnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = ((Button)v);
            gapn = button.getText().toString();
            startLogin();
        }
    };

    private View.OnLongClickListener gapnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // This local copy shadows the field, so a long press never changes the GAPN of a
            // pending login.
            String gapn = ((Button)v).getText().toString();
                    DialogUtils.showConfirmation(LoginActivity.this, getString(R.string.RemoveConfirmation), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeGapn(gapn);
							loadGapnButtons();
						}
					});
                    return true;       //returning true so that onClick is not also called.
        }
    };

    /**
     * Appends gapn unless it is the demo GAPN or already stored, using an exact, case-sensitive
     * match. The "[]" default covers a first run. If the stored text is not a valid JSON array,
     * the exception is printed and nothing is saved.
     */
    private void saveGapn(String gapn) {
        if(gapn.compareTo("demoschool") == 0)
            return;

        String g = prefs.getString("pref_gapn_list", "[]");
        try {
            JSONArray jsonArray = new JSONArray(g);
            for(int i = 0; i < jsonArray.length(); i++) {
                String rgapn = jsonArray.getString(i);
                if(rgapn.compareTo(gapn) == 0)
                    return;
            }

            jsonArray.put(gapn);
            prefs.putString("pref_gapn_list", jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return;
    }

    private void authenticate() {
        TheApp.getGapnClient().initializeConnection(gapn, "uparent", new ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean requireUpdate) {
                // Stored before the home screen starts, because MainActivity reads "pref_gapn"
                // when it is created and on every resume.
                prefs.putString("pref_gapn", gapn);
                // The token is fetched asynchronously, so this callback may run after the activity
                // has finished; a failure is only logged.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("LoginActivity", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult();
                        MyFirebaseMessagingService.updateFcmToken(token);
                    }
                });

                dismissProgress();

                // Start home activity
                Intent homeIntent = new Intent(LoginActivity.this, AcceptDeclineActivity.class);
                // NEW_TASK together with CLEAR_TASK removes this screen and any earlier ones, so
                // Back from the new screen does not return here.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                homeIntent.putExtra("ExtraGAPN", gapn);
                startActivity(homeIntent);

                // Close the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(gapnField.getWindowToken(), 0);
                }

                // Only a successful connection reaches this point, so a GAPN that fails never
                // appears among the saved buttons.
                saveGapn(gapn);

                // Close this activity
                finish();
            }

            @Override
            public void onConnectionFailed() {
                DialogUtils.showAlert(LoginActivity.this, getString(R.string.Warning), getString(R.string.AuthenticationFailed), 0, null);
                dismissProgress();
                // startLogin disabled the button, and only this failure path re-enables it,
                // because success finishes the activity.
                connectButton.setEnabled(true);
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Rebuilds the container with one button per stored entry, in stored order; removeAllViews
     * keeps repeated calls from duplicating buttons.
     */
    private void loadGapnButtons() {
        String g = prefs.getString("pref_gapn_list", "[]");
        try {
            JSONArray jsonArray =new JSONArray(g);

            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutGAPNContainer);

            layout.removeAllViews();
            for(int i = 0; i < jsonArray.length(); i++) {
                String gapn = jsonArray.getString(i);

                Button btnG=new Button(this);
                btnG.setText(gapn);

                btnG.setOnClickListener(gapnClickListener);
                btnG.setOnLongClickListener(gapnLongClickListener);

                layout.addView(btnG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Writes back a copy of the list without any entry equal to gapn; a name that is not present
     * leaves the list unchanged.
     */
    private void removeGapn(String gapn) {
        String g = prefs.getString("pref_gapn_list", "[]");
        try {
            JSONArray jsonArray =new JSONArray(g);

            JSONArray newJsonArray = new JSONArray();
            for(int i = 0; i < jsonArray.length(); i++) {
                String rgapn = jsonArray.getString(i);

                if(rgapn.compareTo(gapn) == 0)
                    continue;

                newJsonArray.put(jsonArray.get(i));
            }

            prefs.putString("pref_gapn_list", newJsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return;
    }

    public void startLogin() {
        Log.d("LoginActivity", "Login");

        // An empty entry means the demo GAPN, so the empty field shown to demo users logs straight
        // back into the demo.
        if (gapn.isEmpty()) {
            gapn = "demoschool";
        }

        // The button is disabled and the dialog made non-cancelable so that no second attempt can
        // start while authenticate is pending.
        connectButton.setEnabled(false);
        progressDialog = ProgressDialog.show(LoginActivity.this, getString(R.string.PleaseWait), getString(R.string.ConnectingToGAPN), true);
        progressDialog.setCancelable(false);

        authenticate();
    }

    @Override
    public void onBackPressed() {
        // Closes the dialog first so it does not outlive the activity when Back leaves the screen.
        dismissProgress();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        prefs = new AppPreferences(getApplicationContext());

        connectButton = (Button)findViewById(R.id.btnConnect);
        gapnField = (EditText)findViewById(R.id.edtGAPN);

        String gapn = prefs.getString("pref_gapn", "");
        // The demo GAPN is not prefilled, which leaves the field empty for demo users.
        if(gapn.compareTo("demoschool") != 0)
            gapnField.setText(gapn);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Qualified because the local gapn in onCreate shadows the field.
                LoginActivity.this.gapn = gapnField.getText().toString();
                startLogin();
            }
        });

        loadGapnButtons();
        return;
    }
}
