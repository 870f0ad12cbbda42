/*
 * First intro page, whose button records agreement to terms before the pager advances, with
 * swiping off. Constructing it also makes the activity wire up page navigation and the next
 * button.
 */
package com.zentavan.callrecordercore.introscreen;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.AppSettings;

public class AgreementPage extends IntroPage {

    public AgreementPage(AppCompatActivity activity, View view) {
        super(activity, view, CustomViewPager.SwipeMode.NONE, PageAction.AGREE);

        // When AppSettings.hasProFeatures is set the header icon is swapped; layouts without an
        // app_icon view are skipped.
        if (AppSettings.hasProFeatures) {
            ImageView appIcon = view.findViewById(R.id.app_icon);

            if (appIcon != null) {
                appIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_launcher_pro));
            }
        }

        // Relies on super having already set pagerListener from the activity.
        pagerListener.setupNavigation();
    }

    @Override
    public void applyTheme(ThemeMode mode) {

    }

    @Override
    public int getTextColorRes() {
        return R.color.actionmodeColor;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

}
