/*
 * Base for the app's activities, adding branding, analytics and small layout helpers on top of the
 * module's BaseActivity. On resume it recolors the toolbar from the branding color. When the
 * subclass gives a non-empty screen name, it also sends a screen view to the application's
 * analytics tracker. The status bar color is a darkened version of that same branding color. A
 * bottom sheet is kept off screen by translating it down by its own height, and is slid in or out
 * on demand.
 */
package com.pridenor.hello.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pridenor.hello.HelloApplication;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.activities.BaseActivity;

public abstract class HelloBaseActivity extends BaseActivity {
  protected View mBottomSheet;
  /**
   * Set as soon as a show or hide starts, not when its animation ends.
   */
  private boolean isBottomSheetVisible;

  @Override
  protected void onResume() {
    super.onResume();
    if (mToolbar != null) {
      // Update the action bar color.
      updateActionBarColor(getToolbarBackgroundColor());
    }

    // Register screen name.
    if (!TextUtils.isEmpty(getScreenName())) {
      // Runs only for a non-empty name, so subclasses returning null or empty are not tracked.
      Tracker tracker = ((HelloApplication) getApplication()).getDefaultTracker();
      tracker.setScreenName(getScreenName());
      tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
  }

  public boolean hasTransparentToolbar() {
    return false;
  }

  @Override
  public Intent getLoginIntent() {
    return new Intent(this, LoginActivity.class);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (mToolbar != null) {
      // Branding is reapplied every time the menu is prepared.
      BrandingManager.brandToolbar(mToolbar, hasTransparentToolbar());
    }
    return super.onPrepareOptionsMenu(menu);
  }

  protected void brandMenuItems(Menu menu, final int color) {
    for (int i = 0; i < menu.size(); i++) {
      final MenuItem item = menu.getItem(i);
      // Posted so the lookup runs after the current message, when the action item views exist;
      // each view is found by its menu item id.
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          ActionMenuItemView view = (ActionMenuItemView) findViewById(item.getItemId());
          view.setTextColor(color);
        }
      });
    }
  }

  protected void setupBottomSheet(View bottomSheet) {
    mBottomSheet = bottomSheet;
    // Posted because getHeight is 0 until the view has been laid out; the sheet then sits exactly
    // its own height below its resting place.
    mBottomSheet.post(new Runnable() {
      @Override
      public void run() {
        mBottomSheet.setTranslationY(mBottomSheet.getHeight());
      }
    });
    isBottomSheetVisible = false;
  }

  protected void showBottomSheet() {
    mBottomSheet.animate().translationY(0);
    isBottomSheetVisible = true;
  }

  protected void hideBottomSheet() {
    // Animates back down by the current height to the hidden position.
    mBottomSheet.animate().translationY(mBottomSheet.getHeight());
    isBottomSheetVisible = false;
  }

  public boolean isBottomSheetVisible() {
    return isBottomSheetVisible;
  }

  protected void createTransparentStatusBar(View view) {
    // Make status bar transparent.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

    // Gives the view the status bar's height so it fills the area under the translucent status
    // bar.
    int height = getStatusBarHeight();
    view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
  }

  protected int getStatusBarHeight() {
    int result = 0;
    // Looks up the system status_bar_height dimension; if it is absent, the result stays 0.
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  protected void setStatusBarColor() {
    // Earlier versions keep the default status bar color.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS tells the system that the application will be drawing
      // the background of system bars.
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      // finally change the color
      window.setStatusBarColor(darker(getToolbarBackgroundColor(), 0.75f));
    }
  }

  /**
   * Scales each RGB channel by factor, truncating, and keeps alpha; with 0.75, a color of r 200, g
   * 100, b 40 becomes 150, 75, 30.
   */
  private int darker(int color, float factor) {
    int a = Color.alpha(color);
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);

    return Color.argb(a,
        Math.max((int) (r * factor), 0),
        Math.max((int) (g * factor), 0),
        Math.max((int) (b * factor), 0));
  }

  private int getToolbarBackgroundColor() {
    BrandingManager brandingManager = BrandingManager.sharedManager();
    // The toolbar and the status bar colors both derive from this branding key.
    return brandingManager.getColor("BannerViewBackgroundColor");
  }

  /**
   * Screen name for analytics; null or empty skips tracking in onResume.
   */
  public abstract String getScreenName();
}
