/*
 * Builds an error banner that uses the error colour (level 2) and an underlined "read more" link.
 * The link either starts a stored Intent through ServiceUtil.startActivitySafely or, when no
 * intent is stored, calls a fallback listener. setIntent and setFallbackListener each clear the
 * other, so only the most recent of the two is kept. When closable is true, the close button
 * clears the dismissKey preference and then calls the base clickListener; otherwise the button and
 * its separator are hidden.
 */
package com.zentavan.callrecordercore.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.ServiceUtil;

public class ErrorMessageHeader extends MessageHeaderBase {

    protected Intent intent;
    protected View.OnClickListener fallbackListener;
    protected int textRes;
    protected int readMoreRes;
    protected boolean closable;
    /**
     * Name of a boolean preference that the close button sets to false; a null or empty key skips
     * the write.
     */
    private String dismissKey;

    public ErrorMessageHeader(Activity activity, int priority,
                       int textRes, int readMoreRes) {
        super(priority);
        this.activity = activity;
        this.context = activity;
        // Level 2 makes getLevelColor return R.color.userMsgErr.
        this.level = 2;
        this.closable = false;
        this.textRes = textRes;
        this.readMoreRes = readMoreRes;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
        // The click handler checks intent first, so clearing the listener here keeps the two
        // actions from competing.
        this.fallbackListener = null;
    }

    public void setFallbackListener(View.OnClickListener listener) {
        this.fallbackListener = listener;
        // Clearing intent is what routes the click handler to this listener.
        this.intent = null;
    }

    @Override
    public View createView(ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // With a non-null root, inflate attaches the layout to parent and returns parent itself,
        // so the background and the view lookups below act on parent.
        View view = inflater.inflate(R.layout.welcome_error_header, parent);

        view.setBackgroundResource(getLevelColor());
        TextView txt = view.findViewById(R.id.welcomHeaderText);
        txt.setText(textRes);

        TextView readMore = view.findViewById(R.id.welcomHeaderReadMore);
        readMore.setText(readMoreRes);
        readMore.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Any exception from starting the intent or calling the fallback is swallowed, and
                // the tap then does nothing; this includes the case where neither action was set
                // and fallbackListener is null.
                try {
                    if (activity.getLayoutInflater() != null) {
                        if (intent != null) {
                            ServiceUtil.startActivitySafely(activity, intent, "ErrorMessage");
                        } else {
                            fallbackListener.onClick(view);
                        }
                    }
                } catch (Exception ex)
                {
                    // ignore
                }
            }
        });

        if (closable) {
            ImageButton button = view.findViewById(R.id.welcomHeaderButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The preference write is skipped for a null or empty key, but the listener is
                    // still called.
                    if ((dismissKey != null) && (!dismissKey.isEmpty())) {
                        ServiceUtil.setBoolPref(activity, dismissKey, false);
                    }
                    // clickListener comes from MessageHeaderBase.setClickListener; without it the
                    // tap only changes the preference.
                    if (clickListener != null) {
                        clickListener.onClick(view);
                    }
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the hidden button and separator take no space in the
            // banner.
            ImageButton button = view.findViewById(R.id.welcomHeaderButton);
            button.setVisibility(View.GONE);

            ImageView sep = view.findViewById(R.id.welcomHeaderSeparator);
            sep.setVisibility(View.GONE);
        }

        return view;
    }

}
