/*
 * Measures AspectRatioImageView instances built from attribute sets, each holding a 200×100
 * bitmap, so the drawable's ratio is 2:1. Each test fixes one combination of adjust, widthRatio
 * and relativeTo and checks the measured size the view settles on.
 */
package com.melreren;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  private final Activity activity = Robolectric.setupActivity(Activity.class);

  private AspectRatioImageView inflate(String adjust, String widthRatio, String relativeTo) {
    Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.widthRatio, widthRatio);
    if (relativeTo != null) {
      attrs.addAttribute(R.attr.relativeTo, relativeTo);
    }
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
    // The 2:1 bitmap is why each expected height below is half the expected width.
    view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    return view;
  }

  private static int exactly(int size) {
    return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
  }

  @Test
  public void heightFollowsTheDrawableRatioFromTheWidth() {
    AspectRatioImageView view = inflate("width", "1.0", null);
    // An exact width of 300 gives a height of 300 × 100 / 200 = 150, well inside the AT_MOST limit
    // of 1000.
    view.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
    assertEquals(300, view.getMeasuredWidth());
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void bothSidesFitAFractionOfTheAncestor() {
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(R.id.recycler);
    // The ancestor is 400 wide, so a widthRatio of 0.5 gives 200, and the 2:1 drawable then gives
    // a height of 100.
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
    AspectRatioImageView view = inflate("width|height", "0.5", "@id/recycler");
    ancestor.addView(view);
    view.measure(exactly(400), exactly(1000));
    assertEquals(200, view.getMeasuredWidth());
    assertEquals(100, view.getMeasuredHeight());
  }

  @Test
  public void anAncestorIdThatNoAncestorCarriesLeavesTheSizeAlone() {
    AspectRatioImageView view = inflate("width", "0.5", "@id/recycler");
    // Inside the activity's content, no ancestor carries R.id.recycler, so the expected height is
    // still 150 from the full width of 300.
    activity.setContentView(view);
    view.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void bothSidesFitTheWidthWhenTheHeightIsUnbounded() {
    AspectRatioImageView view = inflate("width|height", "1.0", null);
    // With an unbounded height, the expected size fits the exact width of 400, and the drawable
    // ratio gives a height of 200.
    view.measure(exactly(400), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    assertEquals(400, view.getMeasuredWidth());
    assertEquals(200, view.getMeasuredHeight());
  }
}
