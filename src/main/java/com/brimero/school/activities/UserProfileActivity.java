/*
 * Runs the profile screen where the user picks a Google account for name and email, confirms a
 * mobile number by SMS code through Firebase phone auth, then looks up parent data for that
 * number. Google sign-in runs on a GoogleApiClient: each successful connect signs out and then
 * launches the account picker with request code 565, whose result comes back through
 * onActivityResult. Phone verification goes through sendOtp or resendOtp, the
 * verificationCallbacks, signInWithCredential and updateUi, which share verificationId,
 * resendToken and progressDialog. Both the typed-code path and the auto-verification path end in
 * registerUser, which stores the mobile number and starts the lookup. valueListener then either
 * saves "pref_gapn" and finishes with RESULT_OK, or re-enables the buttons for another try.
 */
package com.brimero.school.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.KeyListener;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solravex.vtschool.R;
import com.brimero.school.app.TheApp;
import com.brimero.school.app.AppPreferences;
import com.brimero.school.services.MyFirebaseMessagingService;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class UserProfileActivity extends AppCompatActivity {
    private static final String TAG = "UserProfileActivity";
    /**
     * Saved key listeners let the mobile and ISD fields be made read-only by setting a null
     * listener and made editable again by restoring them; they stay null when no mobile number was
     * stored at onCreate.
     */
    private KeyListener mobileKeyListener, isdKeyListener;
    private TextView nameView, emailView, resendView;
    private EditText mobileEdit, isdCodeEdit, otpEdit;
    private ImageView changeMobileImage, changeNameImage;
    private Button sendOtpButton, verifyButton;
    private Animation shakeAnimation;
    private GoogleSignInOptions googleSignInOptions;
    private GoogleApiClient googleApiClient;
    private AppPreferences prefs;
    private FirebaseAuth firebaseAuth;
    /**
     * Set in onCodeSent; the verify button refuses to sign in while it is still null.
     */
    private String verificationId;
    /**
     * Token from the last onCodeSent, handed to resendOtp; null until a code has been sent.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    /**
     * Shown by sendOtp and resendOtp and cleared only through dismissProgress, so null means no
     * dialog is open.
     */
    private ProgressDialog progressDialog;
    /**
     * Receives the result of the getParentData lookup started in registerUser.
     */
    ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onCancelled(FirebaseError firebaseError) {
            Log.e(TAG, firebaseError.toString());
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Object value = dataSnapshot.getValue();
            if(value!=null){
                // The unchecked cast assumes the snapshot holds a map of strings; a value of
                // another shape would throw ClassCastException here.
                HashMap<String, String> map = (HashMap<String, String>) value;
                String gapn = map.get("gapn");

                if(gapn!=null){

                    // Once "pref_gapn" is non-empty, onBackPressed lets Back close this screen
                    // normally.
                    prefs.putString("pref_gapn", gapn);
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK,returnIntent);
                    // Returns to the caller with RESULT_OK and an empty intent; no data is passed
                    // back in the intent itself.
                    finish();
                    return;
                }
            }

            // registerUser and sendOtp disabled these; the user may correct the mobile and retry.
            verifyButton.setEnabled(true);
            sendOtpButton.setEnabled(true);
            // LENGTH_INDEFINITE keeps the message up until it is dismissed or replaced.
            Snackbar.make(UserProfileActivity.this.findViewById(android.R.id.content),
                    getString(R.string.MobileNotRegistered),Snackbar.LENGTH_INDEFINITE).show();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 565 is the Google sign-in request
        if (requestCode == 565) {
            // Only sign-in results are handled; any other request code is passed to the superclass
            // alone.
            handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        }
    }

    @Override
    public void onBackPressed() {
        String gapn = prefs.getString("pref_gapn", "");
        // An empty "pref_gapn" means registration is not done; moveTaskToBack(true) sends the
        // whole task to the background instead of finishing, so Back cannot leave this screen
        // until then.
        if(gapn.length() ==0){
            moveTaskToBack(true);
        }else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        try {
            // If loading fails, the exception is swallowed and shakeAnimation stays null.
            this.shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        } catch (Exception ex) {
        }
        this.prefs = new AppPreferences(getApplicationContext());
        this.sendOtpButton = findViewById(R.id.btnSendOTP);
        this.resendView = findViewById(R.id.txtReSendOTP);
        this.verifyButton = findViewById(R.id.btnVerify);
        this.changeNameImage = findViewById(R.id.imgChangeNameAndEmail);
        this.changeMobileImage = findViewById(R.id.imgChangeMobile);
        this.nameView = findViewById(R.id.txtName);
        this.emailView = findViewById(R.id.txtEmail);
        this.isdCodeEdit = findViewById(R.id.edtISDCode);
        this.mobileEdit = findViewById(R.id.edtMobile);
        this.otpEdit = findViewById(R.id.edtOTP);
        this.mobileEdit.setSelectAllOnFocus(true);
        this.isdCodeEdit.setSelectAllOnFocus(true);
        String userName = this.prefs.getString("pref_user_name", "");
        String userEmail = this.prefs.getString("pref_user_email", "");
        String mobile = this.prefs.getString("pref_user_mobile", "");
        // "+91" is the ISD code shown when none was stored before.
        String isdCode = this.prefs.getString("pref_user_mobile_isd_code", "+91");

        // A stored number is shown read-only, with its key listeners kept for changeMobileImage
        // and the send button hidden; without one the change icon is hidden instead.
        if(mobile.length() > 0){
            mobileEdit.setText(mobile);
            isdCodeEdit.setText(isdCode);
            mobileKeyListener = mobileEdit.getKeyListener();
            isdKeyListener = isdCodeEdit.getKeyListener();
            mobileEdit.setKeyListener(null);
            isdCodeEdit.setKeyListener(null);
            sendOtpButton.setVisibility(View.GONE);
        }else{
            changeMobileImage.setVisibility(View.GONE);
        }

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Profile and email scopes supply the display name and email that handleSignInResult
        // stores.
        googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .build();

        googleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions).build();
        int code = googleApiAvailability.isGooglePlayServicesAvailable(this);

        // When Play services is unavailable, the error dialog (request code 10) is shown and
        // onCreate returns early, leaving the click listeners, the resend link, firebaseAuth and
        // verificationCallbacks unset; the null check in onDestroy covers this case.
        if(code!=ConnectionResult.SUCCESS){
            Dialog dialog = googleApiAvailability.getErrorDialog(this, code, 10);
            dialog.show();
            return;
        }

        // On every connect, the client signs out first so the account picker is shown again rather
        // than the last account being reused, then starts sign-in with request 565.
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                if(googleApiClient.isConnected()){
                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                Log.d(TAG, "User Logged out");
                                Intent loginIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                                startActivityForResult(loginIntent, 565);
                            }
                        }
                    });
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
                Log.d(TAG, "Google API Client Connection Suspended");
            }
        });

        nameView.setText(userName);
        emailView.setText(userEmail);

        changeNameImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When not yet connected, this tap only calls connect(); the connection callback
                // above then does the same sign-out and sign-in.
                if(UserProfileActivity.this.googleApiClient.isConnected()){
                    Auth.GoogleSignInApi.signOut(UserProfileActivity.this.googleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                Log.d(TAG, "User Logged out");
                                Intent loginIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                                startActivityForResult(loginIntent, 565);
                            }
                        }
                    });
                }else{
                    googleApiClient.connect();
                }
            }
        });

        changeMobileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the listeners saved in onCreate so both fields become editable again.
                mobileEdit.setKeyListener(mobileKeyListener);
                isdCodeEdit.setKeyListener(isdKeyListener);
                mobileEdit.setSelection(0);
                isdCodeEdit.setSelection(0);
                sendOtpButton.setVisibility(View.VISIBLE);
            }
        });

        sendOtpButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                sendOtp();
            }
        });

        Spannable spanText = Spannable.Factory.getInstance().newSpannable("Didn't get it ? " + "Resend");
        // Offsets 16 to 22 cover just "Resend": "Didn't get it ? " is 16 characters long, and
        // "Resend" adds 6 more, so only that word is clickable.
        spanText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // resendToken is still null if no code has been sent yet.
                resendOtp(resendToken);
            }
        }, 16, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        resendView.setLinksClickable(true);
        resendView.setMovementMethod(LinkMovementMethod.getInstance());
        resendView.setText(spanText);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = otpEdit.getText().toString();
                // verificationId is null until onCodeSent has run, so verification cannot start
                // before a code was requested.
                if (verificationId == null || code.isEmpty()) {
                    otpEdit.setError("Invalid code.");
                    return;
                }
                signInWithOtp(verificationId, code);
            }
        });

        firebaseAuth = FirebaseAuth.getInstance();
        // onCodeSent leads to state 2, onVerificationFailed to state 3, and
        // onVerificationCompleted, which fires without the user typing a code, to state 4 plus a
        // sign-in.
        verificationCallbacks =
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {

                        Log.d(TAG, "onCodeSent:" + verificationId + "token " + token);
                        UserProfileActivity.this.verificationId = verificationId;
                        resendToken = token;
                        updateUiState(2);
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        Log.d(TAG, "onVerificationCompleted:" + credential);
                        dismissProgress();
                        // State 4 fills the OTP field when an SMS code is present and calls
                        // registerUser; the sign-in that follows reaches state 6 on success.
                        updateUiWithCredential(4, credential);
                        signInWithCredential(credential);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        Log.w(TAG, "onVerificationFailed", e);
                        dismissProgress();
                        // In this callback an invalid-credentials error refers to the phone
                        // number, so the error is put on the mobile field. A quota error gets a
                        // snackbar, and any other error is only logged before state 3.
                        if (e instanceof FirebaseAuthInvalidCredentialsException) {
                            mobileEdit.setError("Invalid phone number.");
                        } else if (e instanceof FirebaseTooManyRequestsException) {
                            Snackbar.make(UserProfileActivity.this.findViewById(android.R.id.content),
                                    "SMS Quota exceeded.",Snackbar.LENGTH_SHORT).show();
                        }
                        updateUiState(3);
                    }
                };
    }

    @Override
    public void onDestroy() {
        // The phone sign-in session, the pending resend step and the Google client do not outlive
        // this screen.
        if (this.firebaseAuth != null) {
            this.firebaseAuth.signOut();
        }
        // Removes any resendRunnable still queued, so it does not touch views after this screen is
        // destroyed.
        handler.removeCallbacks(resendRunnable);
        // googleApiClient is built before the Play services early return in onCreate, so it is set
        // here even on that path.
        googleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Checks only the length of the mobile field, 10 to 15 characters inclusive, and not the ISD
     * code or whether the text is all digits; for example "98765" (5 characters) gets the error
     * and the shake animation.
     */
    public boolean validateMobile() {
        boolean isValid;
        String strMobile = mobileEdit.getText().toString();

        if (strMobile.isEmpty() || strMobile.length()<10 || strMobile.length()>15) {
            mobileEdit.setError("Enter Valid Mobile Number");
            mobileEdit.startAnimation(shakeAnimation);
            isValid = false;
        } else {
            isValid = true;
            mobileEdit.setError(null);
        }
        return isValid;
    }

    public void sendOtp() {
        if (!validateMobile()) {
            return;
        }

        // The two trimmed fields are joined with nothing between them, so the ISD field must carry
        // its own "+"; "+91" and "9876543210" give "+919876543210".
        String phoneNumber = isdCodeEdit.getText().toString().trim() + mobileEdit.getText().toString().trim();

        progressDialog = ProgressDialog.show(UserProfileActivity.this, getString(R.string.PleaseWait),
                getString(R.string.SendingOTP), true);
        // Cancelable lets the user close the dialog while verification keeps running.
        progressDialog.setCancelable(true);

        // The send button stays disabled until state 3 or valueListener's not-registered path
        // enables it again.
        sendOtpButton.setEnabled(false);
        // 60-second timeout, with the callbacks bound to this activity.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                UserProfileActivity.this,
                verificationCallbacks);
    }

    private void signInWithOtp(String verificationId, String code) {
        // Builds a credential from the verificationId of the last sent code and the code the user
        // typed.
        signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code));
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        // The listener is registered with the activity, so it is removed if the activity stops
        // before the task completes.
        firebaseAuth
                .signInWithCredential(credential)
                .addOnCompleteListener(
                        UserProfileActivity.this,
                        new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    Log.d(TAG, "signInWithCredential:success");
                                    FirebaseUser user = task.getResult().getUser();
                                    updateUiWithUser(6, user);
                                } else {
                                    Log.w(TAG, "signInWithCredential:failure", task.getException());
                                    // Here an invalid-credentials error means a wrong code, so the
                                    // error is shown on the OTP field; state 5 only logs.
                                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                        otpEdit.setError("Invalid code.");
                                    }
                                    updateUiState(5);
                                }
                            }
                        });
    }

    /**
     * Same as sendOtp, except that the token from the previous onCodeSent is passed so a new SMS
     * is forced.
     */
    private void resendOtp(PhoneAuthProvider.ForceResendingToken token) {
        if (!validateMobile()) {
            return;
        }

        String phoneNumber = isdCodeEdit.getText().toString().trim() + mobileEdit.getText().toString().trim();

        progressDialog = ProgressDialog.show(UserProfileActivity.this, getString(R.string.PleaseWait),
                getString(R.string.SendingOTP), true);
        progressDialog.setCancelable(true);

        sendOtpButton.setEnabled(false);
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS,
                UserProfileActivity.this, verificationCallbacks, token);
    }

    /**
     * Nulling the field makes later calls do nothing, so it can be called from several paths
     * without harm.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * On success the name and email are stored in prefs, which onCreate reads on the next launch;
     * a null account changes nothing.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                String userName = acct.getDisplayName();
                String userEmail = acct.getEmail();
                this.prefs.putString("pref_user_name", userName);
                this.prefs.putString("pref_user_email", userEmail);
                nameView.setText(userName);
                emailView.setText(userEmail);
            }
        } else {
            Log.v(TAG, "Sign in reuslt " + result.toString());
            Toast.makeText(UserProfileActivity.this, getString(R.string.signInError), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateUiWithCredential(int state, PhoneAuthCredential credential) {
        updateUi(state, null, credential);
    }

    private void updateUiWithUser(int state, FirebaseUser user) {
        updateUi(state, user, null);
    }

    private void updateUiState(int state) {
        updateUi(state, firebaseAuth.getCurrentUser(), null);
    }

    /**
     * Created during field setup on the thread that builds the activity, so the posted
     * resendRunnable runs on that thread's looper.
     */
    Handler handler = new Handler();

    /**
     * Shows the OTP field and verify button, hides the send button and dismisses the progress
     * dialog once the delay posted in state 2 ends.
     */
    private final Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            sendOtpButton.setVisibility(View.GONE);
            verifyButton.setVisibility(View.VISIBLE);
            otpEdit.setVisibility(View.VISIBLE);
            UserProfileActivity.this.dismissProgress();
        }
    };

    // States: 1 initialized, 2 code sent, 3 verify failed, 4 verify success, 5 sign-in failed, 6 sign-in success
    private void updateUi(int state, FirebaseUser user, PhoneAuthCredential credential) {
        switch (state) {
            case 1:
                Log.v(TAG, "updateUI STATE_INITIALIZED " + (credential != null ? credential.toString() : ""));
                break;
            case 2:
                resendView.setVisibility(View.VISIBLE);
                sendOtpButton.setVisibility(View.GONE);
                verifyButton.setVisibility(View.VISIBLE);
                otpEdit.setVisibility(View.VISIBLE);
                // Posted 15000 ms, or 15 seconds, after the code is sent; the progress dialog from
                // sendOtp stays open until then unless verification finishes first. Each sent code
                // posts the runnable again.
                handler.postDelayed(resendRunnable, 15000);

                Log.v(TAG, "updateUI STATE_CODE_SENT " + (credential != null ? credential.toString() : ""));
                break;
            case 3:
                // Hides the code entry and re-enables sending so the user can correct the number
                // and request again.
                verifyButton.setVisibility(View.GONE);
                otpEdit.setVisibility(View.GONE);
                sendOtpButton.setEnabled(true);
                Log.v(TAG, "updateUI STATE_VERIFY_FAILED " + (credential != null ? credential.toString() : ""));
                break;
            case 4:
                Log.v(TAG, "updateUI STATE_VERIFY_SUCCESS " + (credential != null ? credential.toString() : ""));
                if (credential != null) {
                    // getSmsCode can be null when verification finishes without an SMS, so the
                    // field is filled only when a code exists.
                    String code = credential.getSmsCode();
                    if (code != null) {
                        otpEdit.setText(code);
                    }
                    registerUser(
                            isdCodeEdit.getText().toString().trim(), mobileEdit.getText().toString().trim()
                    );
                }
                break;
            case 5:
                Log.v(TAG, "updateUI STATE_SIGNIN_FAILED " + (credential != null ? credential.toString() : ""));
                break;
            case 6:
                Log.v(TAG, "updateUI STATE_SIGNIN_SUCCESS " + (credential != null ? credential.toString() : ""));
                registerUser(
                        isdCodeEdit.getText().toString().trim(), mobileEdit.getText().toString().trim()
                );
                break;
        }

    }

    private void registerUser(String mobileIsdCode, String mobile) {

        // The mobile number and ISD code are stored before the lookup, so onCreate shows them
        // read-only on the next launch even if the lookup finds nothing.
        dismissProgress();
        this.prefs.putString("pref_user_mobile", mobile);
        this.prefs.putString("pref_user_mobile_isd_code", mobileIsdCode);
        // verifyButton stays disabled until valueListener's not-registered path enables it again.
        verifyButton.setEnabled(false);

        // Fetching the messaging token runs separately from the lookup; a failure is only logged
        // and does not stop registration.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    return;
                }
                // Get new token
                String token = task.getResult();

                MyFirebaseMessagingService.updateFcmToken(token);
            }
        });

        // The lookup uses the stored trimmed mobile without the ISD code. The result arrives in
        // valueListener.
        TheApp
                .getGapnClient()
                .getParentData(mobile, valueListener);
    }
}
