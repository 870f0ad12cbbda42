/*
 * Base for the intro pager's pages. Each page holds its inflated view, the swipe mode the pager
 * adopts when it is selected, and the action its bottom button performs. The hosting activity is
 * cast to both listener interfaces, so a page can report a permission request or ask for
 * navigation setup. The static currentTheme is shared by every page and read when a page is
 * themed.
 */
package com.zentavan.callrecordercore.introscreen;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zxx.tonghualuying.R;

public abstract class IntroPage {

  /**
   * Stays LIGHT until a theme is picked on the theme page.
   */
  public static ThemeMode currentTheme = ThemeMode.LIGHT;

  protected PermissionListener listener;
  protected PagerListener pagerListener;
  protected Context context = null;
  protected AppCompatActivity activity = null;
  private View view = null;
  protected CustomViewPager.SwipeMode swipeMode = CustomViewPager.SwipeMode.NONE;
  protected PageAction pageAction = PageAction.NONE;

  public IntroPage(AppCompatActivity activity, View view) {
    init(activity, view, CustomViewPager.SwipeMode.NONE, PageAction.NONE);
  }

  public IntroPage(AppCompatActivity activity, View view, CustomViewPager.SwipeMode mode, PageAction action) {
    init(activity, view, mode, action);
  }

  public View getView() {
    return view;
  }

  /**
   * The casts throw ClassCastException if the activity does not implement both PermissionListener
   * and PagerListener.
   */
  private void init(AppCompatActivity activity, View view, CustomViewPager.SwipeMode mode, PageAction action) {
    this.listener = (PermissionListener) activity;
    this.pagerListener = (PagerListener) activity;
    this.activity = activity;
    this.context = activity;
    this.view = view;
    this.swipeMode = mode;
    this.pageAction = action;
  }

  public abstract void applyTheme(ThemeMode mode);

  public CustomViewPager.SwipeMode getSwipeMode() {
    return swipeMode;
  }

  /**
   * Does nothing below API 21, where Window.setStatusBarColor is not available.
   */
  public static void setStatusBarColor(AppCompatActivity activity, int colorRes) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = activity.getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(activity.getResources().getColor(colorRes));
    }
  }

  public PageAction getPageAction() {
    return pageAction;
  }

  /**
   * Returns 0 for NONE, which has no label.
   */
  public int getButtonTextRes() {
    int resId = 0;

    switch (pageAction) {
    case AGREE:
      resId = R.string.agree;
      break;

    case NEXT:
      resId = R.string.next;
      break;

    case DONE:
      resId = R.string.finish;
      break;
    }

    return resId;
  }

  public abstract int getTextColorRes();

  public abstract boolean isNextEnabled();

  public enum ThemeMode {
    LIGHT, CLASSIC
  }

  public enum IntroStep {
    INTRO1, INTRO2, INTRO3
  }

  public enum PageAction {
    NONE, AGREE, NEXT, DONE
  }

  public interface PermissionListener {
    void onPermissionRequestStarted();
  }

  public interface PagerListener {
    void setupNavigation();
  }

}
