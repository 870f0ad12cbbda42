/*
 * Middle intro page where tapping one of two preview images picks LIGHT or CLASSIC. A pick sets
 * the shared currentTheme, shows the tick on the chosen image and hides the other. It also saves
 * the theme's ordinal as a string under the app-theme preference, "0" for LIGHT and "1" for
 * CLASSIC.
 */
package com.zentavan.callrecordercore.introscreen;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.PermissionChecker;
import com.zentavan.callrecordercore.ServiceUtil;

/**
 * Position 1. Its swipe mode and button action depend on PermissionChecker.hasRuntimePermissions.
 */
public class ThemePage extends IntroPage {

    public ThemePage(AppCompatActivity activity, View view) {
        super(activity, view);

        // When runtime permissions exist, only leftward finger motion toward the next page is
        // allowed and the button says next. Otherwise swiping is off and the button finishes the
        // intro from this page.
        if (PermissionChecker.hasRuntimePermissions()) {
            swipeMode = CustomViewPager.SwipeMode.RIGHT;
            pageAction = PageAction.NEXT;
        } else {
            swipeMode = CustomViewPager.SwipeMode.NONE;
            pageAction = PageAction.DONE;
        }

        // Listeners are set only on images present in the layout.
        ImageView lightImage = view.findViewById(R.id.theme_light_image);

        if (lightImage != null) {
            lightImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    applyThemeSelection(view, ThemeMode.LIGHT);
                    // currentTheme, not this preference, is what PermissionsPage and the activity
                    // read when theming page 2.
                    ServiceUtil.setStringPref(context, "app-theme", String.valueOf(ThemeMode.LIGHT.ordinal()));
                }

            });
        }

        ImageView classicImage = view.findViewById(R.id.theme_classic_image);

        if (classicImage != null) {
            classicImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    applyThemeSelection(view, ThemeMode.CLASSIC);
                    ServiceUtil.setStringPref(context, "app-theme", String.valueOf(ThemeMode.CLASSIC.ordinal()));
                }

            });
        }
    }

    @Override
    public void applyTheme(ThemeMode mode) {
       // Ignores mode: on this page the status bar always takes appthemeColor.
       setStatusBarColor(activity, R.color.appthemeColor);
    }

    @Override
    public int getTextColorRes() {
        return R.color.actionmodeColor;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    /**
     * Changes only currentTheme and the two tick icons; nothing else on this page is recoloured.
     */
    private void applyThemeSelection(View view, ThemeMode mode) {
        currentTheme = mode;
        ImageView lightSelectedImage = view.findViewById(R.id.ic_selected_light_image);

        if (lightSelectedImage != null) {
            if (mode == ThemeMode.LIGHT) {
                lightSelectedImage.setVisibility(View.VISIBLE);
            } else {
                lightSelectedImage.setVisibility(View.GONE);
            }
        }

        ImageView classicSelectedImage = view.findViewById(R.id.ic_selected_classic_image);

        if (classicSelectedImage != null) {
            if (mode == ThemeMode.CLASSIC) {
                classicSelectedImage.setVisibility(View.VISIBLE);
            } else {
                classicSelectedImage.setVisibility(View.GONE);
            }
        }
    }

}
