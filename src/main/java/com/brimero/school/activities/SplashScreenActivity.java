/*
 * Decides at launch how the parent gets signed in and then opens MainActivity. onCreate checks
 * Play services, then either shows the Google and guest buttons (when no name or email is saved),
 * opens the profile screen (when no mobile number is saved), or calls continueLogin. A Google
 * sign-in result stores the name and email and leads to the profile screen, and an OK result from
 * that screen leads to continueLogin. continueLogin sends the user to LoginActivity when no school
 * code is saved, and otherwise signIn connects with that code, saves it to pref_gapn and moves on
 * to MainActivity.
 */
package com.brimero.school.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.connector.ConnectionListener;
import common.ui.dialog.util.DialogUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solravex.vtschool.R;
import com.brimero.school.app.AppPreferences;
import com.brimero.school.app.TheApp;
import com.brimero.school.services.MyFirebaseMessagingService;

import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
	SignInButton googleSignInButton;
	private GoogleApiClient googleApiClient;
	private Button guestLoginButton;
	private GoogleSignInOptions signInOptions;
	private TextView comingText;
	private final boolean demoEnabled=false;
	private String schoolCode="";
	JSONObject pendingData=new JSONObject();
	
	private AppPreferences prefs;
	/**
	 * A guest always connects as "demoschool". pref_gapn is written only inside the connection
	 * callback, so a failed connection keeps the previously saved code.
	 */
	private void signIn(boolean isGuest){
		String code= isGuest ? "demoschool" : schoolCode;
		// Any connection-changed callback leads to MainActivity, whatever the value of
		// requireUpdate.
		TheApp.getGapnClient().initializeConnection(code, "uparent", new ConnectionListener() {
			@Override
			public void onConnectionChanged(boolean requireUpdate){
				prefs.putString("pref_gapn", code);
				// The messaging token is fetched in the background while MainActivity starts
				// without waiting for it; a failed fetch is only logged.
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("SplashScreenActivity", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult();
                        MyFirebaseMessagingService.updateFcmToken(token);
                    }
                });



				Intent mainActivity=new Intent(SplashScreenActivity.this, MainActivity.class);
				startActivity(mainActivity);
				finish();
			}
			@Override
			public void onConnectionFailed() {
				// On failure the user stays on this screen with an alert and can try again.
				DialogUtils.showAlert(SplashScreenActivity.this, getString(R.string.Warning), getString(R.string.AuthenticationFailed), 0, null);
			}
		});
	}
	
	/**
	 * A successful result with a null account does nothing: it shows no toast and opens no profile
	 * screen.
	 */
	private void handleSignInResult(GoogleSignInResult result) {
	    if (result.isSuccess()) {
	        GoogleSignInAccount acct = result.getSignInAccount();
	        if(acct!=null){
	        String persName = acct.getDisplayName();
	        String emailId = acct.getEmail();
	        prefs.putString("pref_user_name", persName);
			prefs.putString("pref_user_email", emailId);
	        
	        startUserProfile();
	        }
	    } else {
	        Log.v("SplashScreenActivity", "Sign in reuslt "+result.toString() );
	    	Toast.makeText(SplashScreenActivity.this, getString(R.string.signInError), Toast.LENGTH_SHORT).show();
	    }
	}
	    
	private void startUserProfile(){
	    Intent profileIntent=new Intent(SplashScreenActivity.this,UserProfileActivity.class);
		// The request code 57 is matched in onActivityResult to continue login after the profile
		// screen.
		startActivityForResult(profileIntent, 57);
	}
	
	private void continueLogin(){
		googleSignInButton.setVisibility(View.GONE);
		comingText.setVisibility(View.VISIBLE);
		// Slides the text 2000 pixels to the left over five seconds while the connection is made.
		comingText.animate().setDuration(5000 ).translationX(-2000);
		schoolCode= prefs.getString("pref_gapn", "");
		// With no saved school code the user must pick one in LoginActivity; this screen finishes
		// so Back does not return here.
		if(schoolCode.isEmpty()) {
			startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
			finish();
		}
		else
		signIn(false);
	}
	
	@Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Only an OK result from the profile screen continues; any other result, and any other
	    // request code such as 10 from the Play services error dialog, leaves this screen as it
	    // is.
	    switch(requestCode){
	    	case 57://returning from UserProfileActivity
	    		if (resultCode == RESULT_OK)
	    			continueLogin();
	    		break;
	    		
	    	case 5264:
	    		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
	    		
			    handleSignInResult(result);
	    		
	    		break;
			}
	    
	    
	  }
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		googleSignInButton=(SignInButton)findViewById(R.id.singInGoogleButton);
		guestLoginButton=(Button)findViewById(R.id.btnGuestLogin);
		comingText=(TextView)findViewById(R.id.txtComing);

		GoogleApiAvailability googleApiAvailability=GoogleApiAvailability.getInstance();

		// Requesting profile and email is what makes the display name and email available to
		// handleSignInResult.
		signInOptions=new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestProfile().requestEmail().build();

		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions).build();
		
		googleSignInButton.setSize(SignInButton.SIZE_WIDE);
		googleSignInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getId()==R.id.singInGoogleButton){
				Intent googleSignInIntent=Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
				startActivityForResult(googleSignInIntent, 5264);
				}				
			}
			});
		guestLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Guest login skips Google sign-in and the profile screen altogether.
				signIn(true);
				
			}
		});
		
		int resultCode =
	            googleApiAvailability.isGooglePlayServicesAvailable(this);
		// When Play services is unavailable only the error dialog is shown; prefs is not loaded
		// and neither button is made visible.
		if(resultCode!=ConnectionResult.SUCCESS){
		googleApiAvailability.getErrorDialog(this, resultCode, 10).show();
		}
		else{
		

		prefs=TheApp.getAppPrefs();
		String emailId=prefs.getString("pref_user_email", ""),
		personName= prefs.getString("pref_user_name", "");
		
		// A missing name or email means Google sign-in has not finished, so both entry buttons are
		// offered.
		if(personName.isEmpty() || emailId.isEmpty()){
			googleSignInButton.setVisibility(View.VISIBLE);
			guestLoginButton.setVisibility(View.VISIBLE);
		}
		else {
				String mobile_isd_code=prefs.getString("pref_user_mobile_isd_code", ""),
						mobile_number= prefs.getString("pref_user_mobile", ""),
						fullMobileNumberText= mobile_isd_code + mobile_number;
				// The joined text is empty only when both the ISD code and the number are empty;
				// either one alone skips the profile screen.
				if(fullMobileNumberText.isEmpty()){
					startUserProfile();
				}
				else{

					continueLogin();
				}
		    }
		}
	}
}
