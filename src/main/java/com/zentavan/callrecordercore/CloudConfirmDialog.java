package com.zentavan.callrecordercore;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zxx.tonghualuying.R;

/**
 * Confirm dialog with a message, one checkbox (the cloud choice) and confirm and cancel buttons.
 * The cancel button closes the dialog; the confirm listener closes it itself.
 */
public class CloudConfirmDialog extends AppCompatDialog {
    private TextView titleText;
    private TextView messageText;
    private CheckBox checkbox;
    private Button confirmButton;
    private Button cancelButton;

    public CloudConfirmDialog(Context context) {
        this(context, false);
    }

    /**
     * checked is the checkbox's first state.
     */
    public CloudConfirmDialog(Context context, boolean checked) {
        super(context);
        setContentView(R.layout.cloud_confirm_dialog);
        titleText = findViewById(R.id.cloudConfirmTitle);
        messageText = findViewById(R.id.cloudConfirmMessage);
        checkbox = findViewById(R.id.cloudConfirmCheckbox);
        confirmButton = findViewById(R.id.cloudConfirmButton);
        cancelButton = findViewById(R.id.cloudCancelButton);
        checkbox.setChecked(checked);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Shown in the layout's own title, as the app's themes give dialogs no title bar.
     */
    @Override
    public void setTitle(int titleId) {
        titleText.setText(titleId);
    }

    public void setMessageText(String text) {
        messageText.setText(text);
    }

    public void setCheckboxText(int textId) {
        checkbox.setText(textId);
    }

    public boolean isCheckboxChecked() {
        return checkbox.isChecked();
    }

    public void setConfirmButton(int textId, View.OnClickListener listener) {
        setConfirmButton(getContext().getResources().getString(textId), listener);
    }

    public void setConfirmButton(String text, View.OnClickListener listener) {
        confirmButton.setText(text);
        confirmButton.setOnClickListener(listener);
    }

    /**
     * The listener runs before the dialog closes.
     */
    public void setCancelButton(String text, final View.OnClickListener listener) {
        cancelButton.setText(text);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                cancel();
            }
        });
    }
}
