/*
 * Looks up the app's display name in two steps: getAppLabelId reads the label resource id from the
 * application info, and getAppName turns that id into text.
 */
package com.dordalio.heniolala;

import android.content.Context;

/** The app's own name, the text shared when nothing is playing. */
public final class AppDefaults
{
  private AppDefaults()
  {
  }

  /** The string resource id of the app's label. */
  public static int getAppLabelId(Context context)
  {
    return context.getApplicationInfo().labelRes;
  }

  /** The app name that the label id from getAppLabelId names. */
  public static String getAppName(Context context, int labelId)
  {
    return context.getString(labelId);
  }
}
