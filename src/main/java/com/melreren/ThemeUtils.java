/*
 * Resolves single theme attributes through obtainStyledAttributes, recycling each TypedArray right
 * after reading its one value. wrapTheme gives a context with a style or overlay applied, and the
 * text colour helpers then read their colours from such a context.
 */
package com.melreren;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The colour that a theme attribute gives, or 0. */
  public static int getAttrColor(Context context, int attr) {
    // The array holds only attr, so its value is read at index 0.
    TypedArray array = context.obtainStyledAttributes(new int[] {attr});
    int color = array.getColor(0, 0);
    // Recycled at once; the array must not be touched after this.
    array.recycle();
    return color;
  }

  /** The resource that a theme attribute points at, or 0 when it is absent. */
  public static int getAttrResourceId(Context context, int attr) {
    TypedArray array = context.obtainStyledAttributes(new int[] {attr});
    // A default of 0 signals absence, since 0 is never a valid resource id.
    int resId = array.getResourceId(0, 0);
    array.recycle();
    return resId;
  }

  /** The context themed with the given style or theme overlay. */
  public static Context wrapTheme(Context context, int styleRes) {
    return new ContextThemeWrapper(context, styleRes);
  }

  /** The primary text colour of a themed context. */
  public static int getTextColor(Context themed) {
    // When the attribute holds a colour state list, getColor returns that list's default colour.
    return getAttrColor(themed, android.R.attr.textColorPrimary);
  }

  /** The secondary text colour of a themed context, or the fallback when it gives none. */
  public static int getInactiveColor(Context themed, int fallback) {
    TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
    // Unlike getAttrColor, this uses the caller's fallback instead of 0 when the theme gives no
    // value.
    int color = array.getColor(0, fallback);
    array.recycle();
    return color;
  }
}
