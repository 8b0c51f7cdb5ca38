/*
 * Each method reads one value from a theme. The obtainStyledAttributes calls wrap a one-attribute
 * array, and the TypedArray is recycled in finally, so it is returned to the pool even when a read
 * throws. obtainTheme builds the themed context that getForegroundColor and getInactiveColor
 * expect, for example from a toolbar theme id that resolveResourceId found.
 */
package com.dordalio.heniolala;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the colours the music controls are tinted with from the screen's theme and its toolbar theme. */
public final class ThemeUtils
{
  private ThemeUtils()
  {
  }

  /** The colour a theme attribute (such as colorPrimary) holds; 0 when the theme lacks it. */
  public static int resolveColor(Context context, int attr)
  {
    final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
    try
    {
      return values.getColor(0, 0);
    }
    finally
    {
      values.recycle();
    }
  }

  /** The resource id a theme attribute (such as toolbar_theme) points to; 0 when the theme lacks it. */
  public static int resolveResourceId(Context context, int attr)
  {
    final TypedValue value = new TypedValue();
    // With resolveRefs true, a reference to another attribute or resource is followed to its final
    // value before resourceId is read.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** A context whose theme is the given theme overlaid on the context's own theme. */
  public static Context obtainTheme(Context context, int themeResId)
  {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** The theme's primary text colour: what toolbar text and icons are drawn in. */
  public static int getForegroundColor(Context themed)
  {
    final TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
    try
    {
      // White is used when the theme sets no primary text colour.
      return values.getColor(0, Color.WHITE);
    }
    finally
    {
      values.recycle();
    }
  }

  /** A dimmed copy of color for inactive indicators: its alpha scaled by the theme's disabledAlpha. */
  public static int getInactiveColor(Context themed, int color)
  {
    final TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
    try
    {
      // The default is 0.5 when the theme lacks disabledAlpha. For example, 0xFF2196F3 with 0.5
      // gives round(255 × 0.5) = 128 = 0x80, which is 0x802196F3; the RGB bits are kept.
      final float alpha = values.getFloat(0, 0.5f);
      return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00FFFFFF);
    }
    finally
    {
      values.recycle();
    }
  }
}
