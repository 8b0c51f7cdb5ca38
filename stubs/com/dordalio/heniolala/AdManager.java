/*
 * STAND-IN: the ad service is not rebuilt. This plain stand-in has the calls the screens make and
 * leaves the ad container empty; no ad network is contacted.
 */
package com.dordalio.heniolala;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager
{
  private AdManager()
  {
  }

  /** Would load a banner into the container; the stand-in leaves it empty. */
  public static void loadBanner(Activity activity, LinearLayout container)
  {
  }

  /** Would resume the banners after the screen comes back; the stand-in has none. */
  public static void resume()
  {
  }
}
