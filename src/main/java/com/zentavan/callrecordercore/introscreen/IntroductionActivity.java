/*
 * Hosts the intro pager and its single next button, moving forward through the pages and finishing
 * the intro. The adapter builds pages through pageManager, and building page 0 calls back into
 * setupNavigation, which registers the page-change listener and the button click handler. On each
 * page selection the pager takes that page's swipe mode, the button takes its label, colour and
 * enabled state, and the page is themed with the shared currentTheme. A pending permission request
 * is tracked so that pausing for it does not end the intro.
 */
package com.zentavan.callrecordercore.introscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.AppSettings;
import com.zentavan.callrecordercore.LicenseChecker;
import com.zentavan.callrecordercore.PermissionChecker;
import com.zentavan.callrecordercore.ServiceUtil;

public class IntroductionActivity extends AppCompatActivity implements IntroPage.PermissionListener, IntroPage.PagerListener {

  private PageAdapter pageAdapter;
  private CustomViewPager viewPager;
  private ImageView headerImage = null;
  private Button nextButton = null;
  public PageManager pageManager = null;
  boolean permissionRequestPending = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    ServiceUtil.applyTheme(this);
    
    IntroPage.setStatusBarColor(this, R.color.material_grey_50);
    setContentView(R.layout.intro_activity);
    // Must exist before the PageAdapter, whose constructor reads pageManager to build the layout
    // list.
    pageManager = new PageManager(this);

    viewPager = findViewById(R.id.view_pager);
    pageAdapter = new PageAdapter(this);
    viewPager.setAdapter(pageAdapter);
  }

  /**
   * Stops at the last page: with 3 pages, goNext(2) gives 3 and does nothing.
   */
  public void goNext(int position) {
    int newPosition = position + 1;

    if (newPosition < pageManager.getPageCount()) {
      viewPager.setCurrentItem(newPosition);
    }
  }

  public void goBack(int position) {
    int newPosition = position - 1;

    // Never moves to position 0: from position 1 the target is 0, which fails the check, so the
    // agreement page is not reached again this way.
    if (newPosition > IntroPage.IntroStep.INTRO1.ordinal()) {
      viewPager.setCurrentItem(newPosition);
    }
  }

  @Override
  public void onBackPressed() {
    int currentPage = viewPager.getCurrentItem();

    // Only on page 2 does back step to page 1; on pages 0 and 1 the default back handling runs.
    if (currentPage > IntroPage.IntroStep.INTRO2.ordinal()) {
      goBack(currentPage);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Leaving the intro past the first page closes it, unless a permission request is pending
    if (viewPager.getCurrentItem() > IntroPage.IntroStep.INTRO1.ordinal() && !permissionRequestPending) {
      finish();
    }
  }

  @Override
  public void onResume() {
    // Coming back to the permissions page refreshes both buttons because the grant state may have
    // changed, then clears the pending flag so a later pause closes the intro.
    if (viewPager != null && viewPager.getCurrentItem() == IntroPage.IntroStep.INTRO3.ordinal()) {
      if (pageManager != null && pageManager.getPermissionsPage() != null) {
        pageManager.getPermissionsPage().updateGiveButton();
      }

      updateNextButton(IntroPage.IntroStep.INTRO3.ordinal());
      permissionRequestPending = false;
    }

    super.onResume();
  }

  /**
   * Takes the label, colour and enabled state from the page itself; does nothing until
   * setupNavigation has found the button.
   */
  private void updateNextButton(int currentPage) {
    IntroPage page = pageManager.getPage(currentPage);

    if (nextButton != null) {
      nextButton.setTextColor(this.getResources().getColor(page.getTextColorRes()));
      nextButton.setText(page.getButtonTextRes());
      nextButton.setEnabled(page.isNextEnabled());
    }
  }

  @Override
  public void onPermissionRequestStarted() {
    permissionRequestPending = true;
  }
  
  @Override
  public void setupNavigation() {
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int currentPage) {
        // applyTheme runs after updateNextButton, so any button colour the page sets overrides the
        // one just applied.
        viewPager.setSwipeMode(pageManager.getPage(currentPage).getSwipeMode());
        updateNextButton(currentPage);
        
        if (IntroPage.currentTheme == IntroPage.ThemeMode.LIGHT) {
          pageManager.getPage(currentPage).applyTheme(IntroPage.ThemeMode.LIGHT);
        } else {
          pageManager.getPage(currentPage).applyTheme(IntroPage.ThemeMode.CLASSIC);
        }
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }

    };
    
    viewPager.addOnPageChangeListener(pageChangeListener);
    
    nextButton = findViewById(R.id.btn_next);
    nextButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        int currentPage = viewPager.getCurrentItem();
        IntroPage page = pageManager.getPage(currentPage);

        // AGREE stores user_agree_to_terms before advancing. DONE starts
        // AppSettings.mainActivityClass and closes the intro. Any other action just advances.
        if (page.getPageAction() == IntroPage.PageAction.AGREE) {
          ServiceUtil.setBoolPref(IntroductionActivity.this, "user_agree_to_terms", true);
          goNext(currentPage);
        } else if (page.getPageAction() == IntroPage.PageAction.DONE) {
          // Already on the UI thread, so the start runs at once, before finish().
          IntroductionActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
              Intent i = new Intent(IntroductionActivity.this, AppSettings.mainActivityClass);
              ServiceUtil.startActivitySafely(IntroductionActivity.this, i, "TAG");
            }

          });

          finish();
        } else {
          goNext(currentPage);
        }
      }

    });
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      // Only request code 45 is handled; if PermissionChecker.hasPermissions then holds, a
      // LicenseChecker check starts.
      case 45: {
        if (PermissionChecker.hasPermissions(this)) {
          LicenseChecker licenseChecker = new LicenseChecker(this);
          licenseChecker.check();
        }
      }
    }
  }
  
}
