/*
 * Maps pager positions 0, 1 and 2 to the agreement, theme and permissions pages. Each page is
 * created when the adapter inflates its view and stored for later lookup. It also picks the
 * per-screen-size layout list that sets the page count.
 */
package com.zentavan.callrecordercore.introscreen;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.ServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageManager {

  private Context context = null;
  private AgreementPage agreePage = null;
  private ThemePage themePage = null;
  private PermissionsPage permissionsPage = null;
  private List<Integer> layoutIds = null;

  public PageManager(Context context) {
    this.context = context;
    this.layoutIds = new ArrayList<Integer>();
  }

  /**
   * Positions other than 0 to 2 are ignored; creating a position again replaces the stored page.
   */
  public void createPage(AppCompatActivity activity, View view, int position) {
    switch (position) {
    case 0:
      agreePage = new AgreementPage(activity, view);
      break;

    case 1:
      themePage = new ThemePage(activity, view);
      break;

    case 2:
      permissionsPage = new PermissionsPage(activity, view);
      break;
    }
  }

  /**
   * Returns null for positions outside 0 to 2 or for a page not yet created.
   */
  public IntroPage getPage(int position) {
    IntroPage page = null;

    switch (position) {
    case 0:
      page = agreePage;
      break;

    case 1:
      page = themePage;
      break;

    case 2:
      page = permissionsPage;
      break;
    }

    return page;
  }

  public PermissionsPage getPermissionsPage() {
    return permissionsPage;
  }

  public List<Integer> buildLayoutIds() {
    ServiceUtil.ScreenSize screenSize = ServiceUtil.getScreenSize(context);

    // Rebuilt on every call. Positions 0, 1 and 2 use intro1, intro2 and intro3, with one set per
    // size class. For any other screen size the list stays empty and the pager has no pages.
    layoutIds = new ArrayList<Integer>();

    if (screenSize == ServiceUtil.ScreenSize.SMALL) {
      Collections.addAll(layoutIds, new Integer[] { R.layout.intro1, R.layout.intro2, R.layout.intro3 });
    } else if (screenSize == ServiceUtil.ScreenSize.MEDIUM) {
      Collections.addAll(layoutIds, new Integer[] { R.layout.intro1_medium, R.layout.intro2_medium, R.layout.intro3_medium });
    } else if (screenSize == ServiceUtil.ScreenSize.LARGE) {
      Collections.addAll(layoutIds, new Integer[] { R.layout.intro1_large, R.layout.intro2_large, R.layout.intro3_large });
    }

    return layoutIds;
  }

  /**
   * Counts the list from the last buildLayoutIds call, so it is 0 for a screen size with no
   * layouts.
   */
  public int getPageCount() {
    return layoutIds != null ? layoutIds.size() : 0;
  }

}
