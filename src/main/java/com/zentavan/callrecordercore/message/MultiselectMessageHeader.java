/*
 * A hint header inflated from its own layout. Its close button turns off the
 * "multiselect-message-show" preference and passes the tap on to the base clickListener.
 */
package com.zentavan.callrecordercore.message;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.ServiceUtil;

public class MultiselectMessageHeader extends MessageHeaderBase {

    public MultiselectMessageHeader(Activity activity, int priority) {
        super(priority);
        this.activity = activity;
        this.context = activity;
    }

    @Override
    public View createView(ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // With a null root the view is returned unattached, and the caller places it in the list
        // itself.
        View view = inflater.inflate(R.layout.multiselect_message, null);

        final ImageButton button = view.findViewById(R.id.closeMessage);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the tap changes nothing, not even the preference.
                if (clickListener != null) {
                    ServiceUtil.setBoolPref(activity, "multiselect-message-show", false);
                    clickListener.onClick(view);
                }
            }
        });

        return view;
    }
}
