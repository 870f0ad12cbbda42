/*
 * Last intro page, where the user grants permissions; its button finishes the intro and swiping is
 * unrestricted. The give-permissions button marks a request as pending on the activity before
 * asking PermissionChecker, and its look follows whether the permission is blocked. The next
 * button's colour and enabled state come from PermissionChecker.hasPermissions, with colours
 * chosen by the shared currentTheme.
 */
package com.zentavan.callrecordercore.introscreen;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.PermissionChecker;

public class PermissionsPage extends IntroPage
{

    /**
     * Field initializers run after the super constructor, so getView() already returns the page
     * view here; the field is null if the layout has no such button.
     */
    private Button giveButton = getView().findViewById(R.id.button_give_permissions);

    public PermissionsPage(final AppCompatActivity activity, View view)
    {
        super(activity, view, CustomViewPager.SwipeMode.ALL, PageAction.DONE);
    }

    @Override
    public void applyTheme(ThemeMode mode)
    {
        RelativeLayout headerLayout = getView().findViewById(R.id.header_layout);
        LinearLayout mainLayout = getView().findViewById(R.id.main_layout);
        TextView mainText = getView().findViewById(R.id.main_text);
        // Looked up inside this page's view; null if the page layout lacks btn_next, which the
        // checks below allow for.
        Button nextButton = getView().findViewById(R.id.btn_next);

        // Runs on every theme application, refreshing the button state and replacing its click
        // listener.
        if (giveButton != null)
        {
            updateGiveButton();
            giveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Set before the request so that the pause it brings does not finish the
                    // activity.
                    listener.onPermissionRequestStarted();

                    PermissionChecker.requestPermissions(activity);
                }
            });
        }

        // CLASSIC uses dark backgrounds and white text, and sets the next button white without
        // changing whether it is enabled.
        if (mode == ThemeMode.CLASSIC)
        {
            setStatusBarColor(activity, R.color.appthemeDarkColor);

            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(context.getResources().getColor(R.color.appthemeDarkColor));
            }

            if (mainLayout != null)
            {
                mainLayout.setBackgroundColor(context.getResources().getColor(R.color.material_grey_850));
            }

            if (mainText != null)
            {
                mainText.setTextColor(context.getResources().getColor(android.R.color.white));
            }

            if (nextButton != null)
            {
                nextButton.setTextColor(context.getResources().getColor(android.R.color.white));
            }
        }
        else
        {
            setStatusBarColor(activity, R.color.appthemeColor);

            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(context.getResources().getColor(R.color.appthemeColor));
            }

            if (mainLayout != null)
            {
                mainLayout.setBackgroundColor(context.getResources().getColor(R.color.material_grey_50));
            }

            if (mainText != null)
            {
                mainText.setTextColor(context.getResources().getColor(android.R.color.black));
            }

            // Matches getTextColorRes and isNextEnabled for LIGHT: accent colour and enabled once
            // permissions are held, muted and disabled otherwise.
            if (nextButton != null)
            {
                if (PermissionChecker.hasPermissions(context))
                {
                    nextButton.setTextColor(context.getResources().getColor(R.color.actionmodeColor));
                    nextButton.setEnabled(true);
                }
                else
                {
                    nextButton.setTextColor(context.getResources().getColor(R.color.drawerListItemTitleColorLight));
                    nextButton.setEnabled(false);
                }
            }
        }
    }

    @Override
    public int getTextColorRes()
    {
        // Four outcomes: LIGHT gives actionmodeColor with permissions or
        // drawerListItemTitleColorLight without; CLASSIC gives white or material_grey_600.
        int colorRes = 0;

        if (currentTheme == ThemeMode.LIGHT)
        {
            colorRes = PermissionChecker.hasPermissions(context) ? R.color.actionmodeColor : R.color.drawerListItemTitleColorLight;
        }
        else
        {
            colorRes = PermissionChecker.hasPermissions(context) ? android.R.color.white : R.color.material_grey_600;
        }

        return colorRes;
    }

    @Override
    public boolean isNextEnabled()
    {
        return PermissionChecker.hasPermissions(context);
    }

    /**
     * A blocked permission disables the button with a greyed background and text. Otherwise the
     * button is enabled with the normal background for the theme and keeps its current text
     * colour.
     */
    public void updateGiveButton()
    {
        if (giveButton != null)
        {
            if (currentTheme == ThemeMode.CLASSIC)
            {
                if (PermissionChecker.isPermissionBlocked(context))
                {
                    giveButton.setEnabled(false);
                    giveButton.setBackgroundResource(R.drawable.intro_button_background_dark_disabled);
                    giveButton.setTextColor(context.getResources().getColor(R.color.material_grey_600));
                }
                else
                {
                    giveButton.setEnabled(true);
                    giveButton.setBackgroundResource(R.drawable.intro_button_background_dark);
                }
            }
            else
            {
                if (PermissionChecker.isPermissionBlocked(context))
                {
                    giveButton.setEnabled(false);
                    giveButton.setBackgroundResource(R.drawable.intro_button_background_disabled);
                    giveButton.setTextColor(context.getResources().getColor(R.color.material_grey_100));
                }
                else
                {
                    giveButton.setEnabled(true);
                    giveButton.setBackgroundResource(R.drawable.intro_button_background);
                }
            }
        }
    }

}
