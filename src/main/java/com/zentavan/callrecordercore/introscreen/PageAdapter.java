/*
 * Supplies one inflated view per intro position. The layout list is taken from the activity's
 * pageManager once, at construction, and pageManager builds the matching page object for each
 * inflated view.
 */
package com.zentavan.callrecordercore.introscreen;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

class PageAdapter extends PagerAdapter {

  private LayoutInflater inflater;
  AppCompatActivity activity = null;
  private List<Integer> layoutIds;

  public PageAdapter(AppCompatActivity activity) {
    this.activity = activity;
    // Requires an IntroductionActivity whose pageManager is already set; the page count stays at
    // this list's size.
    this.layoutIds = (((IntroductionActivity) activity).pageManager).buildLayoutIds();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(layoutIds.get(position), container, false);
    ((IntroductionActivity) activity).pageManager.createPage(activity, view, position);
    // Inflated without attaching so it can be added here and returned as the key that
    // isViewFromObject compares by identity.
    container.addView(view);
    return view;
  }

  @Override
  public int getCount() {
    return layoutIds.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

}
