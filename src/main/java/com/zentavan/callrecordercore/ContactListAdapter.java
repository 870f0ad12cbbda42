/*
 * Shows a list of ContactInfo in R.layout.contact rows. Each row has the lookup key as its top
 * text and, as its image, the contact bitmap or the theme's contactActionIcon. contacts is the
 * same list object given to ArrayAdapter, so getItem and getContact read the items the adapter
 * counts.
 */
package com.zentavan.callrecordercore;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zxx.tonghualuying.R;

import java.util.ArrayList;

public class ContactListAdapter extends ArrayAdapter {

    private int actionIconRes;
    private ArrayList<ContactInfo> contacts;

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    public ContactListAdapter(Context context, int textViewResourceId,
                              ArrayList<ContactInfo> objects) {
        super(context, textViewResourceId, objects);
        contacts = objects;

        // The theme attribute is resolved once here, giving 0 when the theme lacks it, and the
        // TypedArray is recycled right after.
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] { R.attr.contactActionIcon });
        actionIconRes = array.getResourceId(0, 0);
        array.recycle();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled rows are reused and only get inflated when convertView is null, so every shown
        // field has to be set again below.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.contact, null);
        }

        ContactInfo contact = contacts.get(position);
        if (contact != null) {
            TextView topTextView = v.findViewById(R.id.toptext);
            TextView bottomTextView = v.findViewById(R.id.bottomtext);
            ImageView imageView = v.findViewById(R.id.icon);

            if (topTextView != null) {
                topTextView.setTextSize(20);
                // For items built by ContactsUtils.findContact this field holds the display name,
                // because that method swaps name and lookup key.
                topTextView.setText(contact.getLookupKey());
            }

            if (imageView != null) {
                String name = contact.getName();
                // An empty name, or a null bitmap from loadContactBitmap, falls back to the themed
                // action icon.
                if (!name.isEmpty()) {
                    Bitmap bm = Recording.loadContactBitmap(name, getContext(), 0, false);
                    if (bm != null) {
                        imageView.setImageBitmap(bm);
                    } else {
                        imageView.setImageResource(actionIconRes);
                    }
                } else {
                    imageView.setImageResource(actionIconRes);
                }
                // Padding values are in pixels.
                imageView.setPadding(0, 4, 11, 6);
            }
        }
        return v;
    }

    public ContactInfo getContact(int index) {
        return contacts.get(index);
    }
}
