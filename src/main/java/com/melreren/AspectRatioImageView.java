package com.melreren;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's aspect ratio. It can also be capped to a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView
  extends ImageView
{
  private final boolean adjustHeight;
  private final boolean adjustWidth;
  private final double heightRatio;
  private final int relativeViewId;
  private final double widthRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The adjust attribute is a bit set: bit 1 adjusts width and bit 2 adjusts height. A value of 3 sets
    // both, and the default 0 sets neither.
    this.adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 1;
    this.adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 2;
    // NO_ID means no ancestor limit.
    this.relativeViewId = array.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
    this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    array.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    // The ancestor is looked up only if a ratio differs from 1.0. With both ratios at 1.0 the id
    // is ignored.
    if ((this.relativeViewId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
    {
      // Limit the available size to a fraction of the ancestor with the configured id
      ViewParent parent = getParent();
      // Walks up to the first ancestor with the id. Ends without a limit when none matches, at the
      // top of the view tree or at the window root above it, which is not a View.
      while (true)
      {
        if (!(parent instanceof View)) {
          break;
        }
        View view = (View)parent;
        if (view.getId() == this.relativeViewId)
        {
          ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          if (layoutParams != null)
          {
            // A positive layout width is a fixed size and wins; otherwise the measured width is
            // used. Example: width 1000, ratio 0.5 and padding 20 give a limit of 480.
            double limitWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * this.widthRatio - horizontalPadding;
            double limitHeight;
            if (layoutParams.height > 0) {
              limitHeight = layoutParams.height * this.heightRatio - verticalPadding;
            } else {
              limitHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
            }
            // Limits only ever shrink the space. A non-positive limit, as from an ancestor
            // measured at 0, is ignored.
            if ((limitWidth > 0.0D) && (maxWidth > limitWidth)) {
              maxWidth = limitWidth;
            }
            if ((limitHeight > 0.0D) && (maxHeight > limitHeight)) {
              maxHeight = limitHeight;
            }
          }
          break;
        }
        parent = view.getParent();
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null)
    {
      if ((this.adjustWidth) && (this.adjustHeight))
      {
        // Scale the drawable to fit both dimensions while keeping its aspect ratio
        double intrinsicWidth = drawable.getIntrinsicWidth();
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
        {
          // Taking the smaller scale keeps both sides inside the space. Example: a 200x100
          // drawable in 400x300 gives scale 2, so 400x200 plus padding. Adding 0.5 rounds to
          // nearest. An unspecified height, as in a vertical scroll container, sets no bound, so
          // the width alone gives the scale.
          double scale = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED ? Math.abs(maxWidth / intrinsicWidth) : Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
          return;
        }
        // Without a positive intrinsic size the default measuring is used.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      if (this.adjustWidth)
      {
        // Height follows from the available width
        double intrinsicWidth = drawable.getIntrinsicWidth();
        if (intrinsicWidth > 0.0D)
        {
          // Example: width 300 and a 600x400 drawable give height 200 plus vertical padding. The
          // width spec is passed on unchanged.
          super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)(0.5D + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding, View.MeasureSpec.EXACTLY));
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      if (this.adjustHeight)
      {
        // Width follows from the available height
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicHeight > 0.0D)
        {
          // Example: height 300 and a 600x400 drawable give width 450 plus horizontal padding.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(0.5D + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
