/*
 * Shows an agreement screen. Decline closes the activity; Accept starts MainActivity and closes
 * this one. onCreate wires both buttons, reads the ExtraGAPN extra and builds the agreement
 * sentence with two clickable spans. Each span opens HelpActivity with ExtraUrl set to either the
 * terms address or the privacy address.
 */
package com.brimero.school.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solravex.vtschool.R;
import com.brimero.school.app.AppPreferences;

public class AcceptDeclineActivity extends AppCompatActivity {
    private Button acceptButton;
    private Button declineButton;
    private TextView termsText;
    private String gapn;
    private AppPreferences prefs;

    private String termsUrl = "http://vendor.example/app/terms-and-conditions-of-use/";
    private String privacyUrl = "http://vendor.example/app/privacy-policy/";


    /**
     * Finishing right after starting MainActivity takes this screen off the back stack, so
     * pressing back from the main screen does not come back here.
     */
    public void openMain() {
        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accept_decline);

        prefs = new AppPreferences(getApplicationContext());

        acceptButton = (Button)findViewById(R.id.btnAccept);
        declineButton = (Button)findViewById(R.id.btnDecline);

        Intent intent = getIntent();

        gapn = intent.getStringExtra("ExtraGAPN");

        // Decline only finishes, which returns to whatever started this screen.
        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 openMain();
            }
        });

        termsText = (TextView)findViewById(R.id.txtTermsOfService);

        // The span ranges below depend on this exact text. The prefix is 44 characters and "Terms
        // of Service" is 16, giving 44 to 60. The second span adds " and " (5) and "Privacy
        // Policy" (14) to get 65 to 79, the full length. Changing the wording means changing the
        // fixed 44 and 60.
        String text = "By connecting to the GAPN, you agree to the " + "Terms of Service" + " and " + "Privacy Policy";
        Spannable spannableText = Spannable.Factory.getInstance().newSpannable(text);

        //Attaching the clickable text.
        spannableText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AcceptDeclineActivity.this, HelpActivity.class);
                intent.putExtra("ExtraUrl", termsUrl);
                startActivity(intent);
            }
        }, 44, 60, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //Attaching the clickable text.
        spannableText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AcceptDeclineActivity.this, HelpActivity.class);
                intent.putExtra("ExtraUrl", privacyUrl);
                startActivity(intent);
            }
        }, "By connecting to the GAPN, you agree to the ".length() + "Terms of Service".length() + " and ".length(), "By connecting to the GAPN, you agree to the ".length() + "Terms of Service".length() + " and ".length() + "Privacy Policy".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsText.setLinksClickable(true);
        // LinkMovementMethod sends taps on the text to the ClickableSpan handlers; without it the
        // spans are drawn but do not respond.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(spannableText);
    }


}
