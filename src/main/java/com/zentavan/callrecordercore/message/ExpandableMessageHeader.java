/*
 * Shows a title, with an optional detail section that an underlined link toggles, and inside that
 * an optional link that starts an Intent. It also limits how often it appears. Each createView
 * adds one to an int preference named "<visibilityKey>-counter", and shouldShow, which
 * MessageHeaderFactory.filterVisible calls, reads that same counter. The close button, or reaching
 * maxShows, resets the counter to 0, and shouldShow then returns false. setVisibilityKey must run
 * before createView for the counter to be kept; without it counterKey is null and incrementCounter
 * and resetCounter do nothing.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.ServiceUtil;

public class ExpandableMessageHeader extends MessageHeaderBase {

    protected String title;
    protected String expandText;
    protected String readMoreText;

    private int linkTextRes;
    private Intent linkIntent;
    private String visibilityKey;
    private String counterKey;
    /**
     * Number of times the header is shown before the counter resets to 0; see incrementCounter for
     * the trace.
     */
    private int maxShows = 3;

    public ExpandableMessageHeader(Activity activity, int priority,
                            String title, String expandText,
                            String readMoreText) {
        super(priority);
        this.activity = activity;
        this.context = activity;
        this.title = title;
        this.expandText = expandText;
        this.readMoreText = readMoreText;
    }

    public void setLink(int linkTextRes, Intent intent) {
        this.linkIntent = intent;
        this.linkTextRes = linkTextRes;
    }

    public void setVisibilityKey(String key) {
        // A null key leaves both keys unset, so incrementCounter and resetCounter return without
        // touching preferences.
        if (key != null) {
            this.visibilityKey = key;
            // For example, "bluetooth_message_flag" gives the counter key
            // "bluetooth_message_flag-counter".
            this.counterKey = String.format("%s-counter", key);
        }
    }

    @Override
    public View createView(ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.welcome_header, parent);

        // Each build of the view counts as one showing, whether or not the user looks at it.
        incrementCounter();

        view.setBackgroundResource(getLevelColor());

        TextView txt = view.findViewById(R.id.welcomHeaderText);
        txt.setText(title);

        TextView link = view.findViewById(R.id.welcomHeaderReadMore);
        TextView expLink = view.findViewById(R.id.welcomHeaderExpLink);
        TextView expTxt = view.findViewById(R.id.welcomHeaderExpandText);

        final ViewGroup expContainer = view.findViewById(R.id.welcomHeaderExp);

        if (expandText == null) {
            // no expand don't show the expanding logic, don't show the more text
            // and expand link
        } else {
            // An empty expandText, like the one the factory passes for message 60, is not null, so
            // it still takes this branch and fills in empty texts.
            expTxt.setText(expandText);
            link.setText(readMoreText);
            link.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int vis = expContainer.getVisibility();
                    // Each tap flips the detail section between VISIBLE and GONE.
                    expContainer.setVisibility(vis == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });

            // initially the expand part of the header
            // is hidden, only the text on the left and the
            // link on the right are shown
            expContainer.setVisibility(View.GONE);

            // show the expandLink if we also have a link for it.
            if (linkIntent != null) {
                // linkTextRes is a string resource id, and it is only read when setLink also
                // supplied a non-null intent.
                expLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                expLink.setText(linkTextRes);
                expLink.setVisibility(View.VISIBLE);
                expLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // context is the same activity the constructor stored, so any
                        // Activity-based context works here.
                        ServiceUtil.startActivitySafely(context, linkIntent, "ExpandableMessage");
                    }
                });
            } else {
                // otherwise just hide the link
                expLink.setVisibility(View.GONE);
            }
        }

    ImageView iv = view.findViewById(R.id.imageMessage);
    RelativeLayout layout = view.findViewById(R.id.welcomRelativeLayout);
    // The image is always hidden. The padding values are pixels (left 10, top 10, right 0, bottom
    // 10).
    iv.setVisibility(View.GONE);
    layout.setPadding(10,10,0,10);

        ImageButton button = view.findViewById(R.id.welcomHeaderButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the counter to 0 makes shouldShow return false from then on, so closing
                // hides the header for good under this key.
                resetCounter();
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
            }
        });

        return view;
    }

    /**
     * Trace with maxShows 3. An unset counter reads as 1, so shouldShow is true and this call
     * writes 2. The next two showings read 2 and then 3, so both are shown. On the third showing,
     * 3 >= 3 resets the counter to 0, after which shouldShow returns false. The header therefore
     * appears three times.
     */
    private void incrementCounter() {
        if ((counterKey == null) || (counterKey.isEmpty())) {
            return;
        }
        int value = ServiceUtil.getIntPref(this.context, counterKey, 1);
        if (value >= maxShows) {
            resetCounter();
        } else {
            ServiceUtil.setIntPref(this.context, counterKey, value + 1);
        }
    }

    public boolean shouldShow() {
        int value = ServiceUtil.getIntPref(this.context, counterKey, 1);
        // 0 means closed or used up, and the default of 1 lets a header that was never counted be
        // shown.
        return (value != 0) && (value <= maxShows);
    }

    private void resetCounter() {
        // Writes false to the visibility flag, which is separate from the counter.
        if ((visibilityKey != null) && (!visibilityKey.isEmpty())) {
            ServiceUtil.setBoolPref(this.context, visibilityKey, false);
        }
        if ((counterKey != null) && (!counterKey.isEmpty())) {
            ServiceUtil.setIntPref(this.context, counterKey, 0);
        }
    }
}
