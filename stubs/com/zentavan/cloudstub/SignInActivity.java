// Stand-in for the cloud provider's sign-in page (Dropbox's OAuth activity), which can't be
// reached here: tapping Link links a local account, with no network and no password, and keeps
// its access token in this stand-in's own preferences file.
package com.zentavan.cloudstub;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

/**
 * Sign-in page with one Link button; it finishes once the account is linked.
 */
public class SignInActivity extends Activity {
    private static final String PREFS = "cloudstub-account";

    /**
     * The linked account's access token, or null while none is linked.
     */
    public static String getAccessToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("access_token", null);
    }

    /**
     * Links a new local account; its token replaces any earlier one.
     */
    public static void link(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", "local-" + UUID.randomUUID().toString()).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(this);
        message.setText("Link a cloud store on this device to keep copies of your recordings?");
        layout.addView(message);
        Button linkButton = new Button(this);
        linkButton.setText("Link");
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                link(SignInActivity.this);
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(linkButton);
        setContentView(layout);
    }
}
