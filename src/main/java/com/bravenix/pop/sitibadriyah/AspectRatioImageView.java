package com.bravenix.pop.sitibadriyah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view that sizes itself to keep the width/height ratio of its
 * drawable. If heightFollowsWidth and widthFollowsHeight are both set then
 * the biggest rectangle with the drawable's width/height ratio that fits in
 * the available space is used. If only one of them is set then the other
 * dimension is derived from the drawable's ratio. If neither is set then
 * normal ImageView measurement occurs.
 * <p/>
 * In addition the available space can be limited to a fraction of the size
 * of an ancestor view, given by its id together with a width and/or height
 * ratio.
 */
public class AspectRatioImageView extends ImageView {
  private final boolean heightFollowsWidth;
  private final boolean widthFollowsHeight;
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    final TypedArray a = context.obtainStyledAttributes(
            attrs,
            R.styleable.AspectRatioImageView,
            defStyle,
            0
    );

    // Both follow flags are bits of the same integer attribute: 1 sets heightFollowsWidth, 2 sets
    // widthFollowsHeight, and 3 sets both.
    heightFollowsWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectFollow, 0) & 1) == 1);
    widthFollowsHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectFollow, 0) & 2) == 2);

    // NO_ID means no ancestor limit. onMeasure skips the ancestor search when it sees this value.
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, View.NO_ID);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

    // Recycle only after every attribute has been read; the TypedArray must not be used
    // afterwards.
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
    final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    final int paddingWidth = getPaddingLeft() + getPaddingRight();
    final int paddingHeight = getPaddingTop() + getPaddingBottom();

    // Available space excludes padding. Padding is added back when the exact specs are built, so
    // the drawable area keeps the ratio, not the whole view.
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    // A ratio of 1.0 on both axes skips the search, so an ancestor id alone changes nothing.
    if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
      // The top view's parent is the window's root, which is no View: the walk ends there.
      View parent = (getParent() instanceof View) ? (View) getParent() : null;

      while ((parent != null) && (parent.getId() != parentId)) {
        parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
      }

      if (parent != null) {
        ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();

        if (parentLayoutParams != null) {
          // A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are negative, so the
          // ancestor's last measured size is used instead. Example: measured width 800, widthRatio
          // 0.5, padding 20 gives 380.
          double maxWidth = (parentLayoutParams.width > 0)
                  ? parentLayoutParams.width
                  : parent.getMeasuredWidth();

          maxWidth *= widthRatio;
          maxWidth -= paddingWidth;

          double maxHeight = (parentLayoutParams.height > 0)
                  ? parentLayoutParams.height
                  : parent.getMeasuredHeight();

          maxHeight *= heightRatio;
          maxHeight -= paddingHeight;

          // The limit only ever shrinks the available space. A non-positive limit, such as an
          // unmeasured ancestor, is ignored.
          if ((maxWidth > 0) && (availableWidth > maxWidth)) {
            availableWidth = maxWidth;
          }

          if ((maxHeight > 0) && (availableHeight > maxHeight)) {
            availableHeight = maxHeight;
          }
        }
      }
    }

    final Drawable drawable = getDrawable();

    if (drawable == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else if (heightFollowsWidth && widthFollowsHeight) {
      double drawableWidth = drawable.getIntrinsicWidth();
      double drawableHeight = drawable.getIntrinsicHeight();

      // Drawables without an intrinsic size report -1, so normal measurement is used for them.
      if ((drawableWidth > 0) && (drawableHeight > 0)) {
        // Example: available 400x300 with a 200x100 drawable gives ratios 2 and 3. The smaller
        // factor, 2, yields 400x200.
        final double ratioW = Math.abs(availableWidth / drawableWidth);
        final double ratioH = Math.abs(availableHeight / drawableHeight);

        final double resultFactor = Math.min(ratioW, ratioH);

        final double resultWidth = drawableWidth * resultFactor;
        final double resultHeight = drawableHeight * resultFactor;

        //  Adding 0.5 performs a poor man's round().
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec((int) (resultWidth + 0.5) + paddingWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) (resultHeight + 0.5) + paddingHeight, View.MeasureSpec.EXACTLY)
        );
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else if (heightFollowsWidth) {
      double drawableWidth = drawable.getIntrinsicWidth();

      if (drawableWidth > 0) {
        double drawableHeight = drawable.getIntrinsicHeight();
        // Width spec is kept as given. Example: available width 300 with a 200x100 drawable gives
        // height 150 plus padding.
        double resultHeight = (availableWidth * drawableHeight) / drawableWidth;

        super.onMeasure(
                widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec((int) (resultHeight + 0.5) + paddingHeight, View.MeasureSpec.EXACTLY)
        );
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else if (widthFollowsHeight) {
      double drawableHeight = drawable.getIntrinsicHeight();

      if (drawableHeight > 0) {
        double drawableWidth = drawable.getIntrinsicWidth();
        // Example: available height 100 with a 200x100 drawable gives width 200 plus padding.
        double resultWidth = (availableHeight * drawableWidth) / drawableHeight;

        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec((int) (resultWidth + 0.5) + paddingWidth, View.MeasureSpec.EXACTLY),
                heightMeasureSpec
        );
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
