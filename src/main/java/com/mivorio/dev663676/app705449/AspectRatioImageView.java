/*
 * Sizes an ImageView so that its box follows the drawable's aspect ratio. The constructor reads
 * the styled attributes once into final fields. onMeasure then works out the content box: the spec
 * size less padding, optionally capped by a scaled ancestor. It scales the drawable's intrinsic
 * size into that box according to the adjustMode bits and hands exact specs to
 * ImageView.onMeasure. When there is no drawable, no mode bit, or a non-positive intrinsic size,
 * the incoming specs are passed through unchanged.
 */
package com.mivorio.dev663676.app705449;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * These fields are filled once from XML attributes. parentViewId and the two ratios only feed
	 * the ancestor cap in onMeasure, while the two flags choose the scaling branch.
	 */
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		final TypedArray a = 
			context.obtainStyledAttributes(attrs, 
										   R.styleable.AspectRatioImageView,
										   defaultStyle, 
										   0);
		// adjustMode is a bit set. Bit 0x01 derives height from width, 0x02 derives width from
		// height, and both fit the drawable inside the box. The default 0 disables resizing.
		useWidthRatio =  (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 0x01) == 0x01; 
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 0x02) == 0x02;
		// View.NO_ID disables the ancestor cap. The cap is also skipped when both ratios are 1.0.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = (double)a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = (double)a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// Every attribute is read before recycling, because the TypedArray must not be used after
		// recycle().
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

		//	Work out how much extra space is required for padding
		final int padWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int padHeight = this.getPaddingTop() + this.getPaddingBottom();
		
		//	Ok work out how big we are going to be
		double width = (double)MeasureSpec.getSize(widthMeasureSpec) - padWidth;
		double height = (double)MeasureSpec.getSize(heightMeasureSpec) - padHeight;
		
		//	Handle any parent view scaling factors
		if(parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = this.getParent();
			while(parent instanceof View) {
				View parentVw = (View)parent;
				if(parentVw.getId() == this.parentViewId) {
					ViewGroup.LayoutParams params = parentVw.getLayoutParams();
					if(params != null) {
						// A non-positive layout width, such as MATCH_PARENT or WRAP_CONTENT, falls
						// back to the ancestor's measured width from its latest measure pass.
						double pWidth = (params.width > 0) ? (double)params.width :
													         (double)parentVw.getMeasuredWidth();
						pWidth *= widthRatio;
						pWidth -= padWidth;
						
						double pHeight;
						if(params.height > 0) {
							pHeight = (double)params.height * heightRatio;
						} else {
							pHeight = (double)parentVw.getMeasuredHeight() * heightRatio;
						}
						pHeight -= padHeight;
						
						// The cap only ever shrinks the box. A cap that is zero or negative after
						// removing padding is ignored.
						if(pWidth > 0 && width > pWidth)
							width = pWidth;
						if(pHeight > 0 && height > pHeight)
							height = pHeight;
					}
					// The walk stops at the first ancestor with a matching id. If none matches, it
					// ends when getParent() returns something that is not a View, and the box is
					// left uncapped.
					break;
				} else {
					parent = parentVw.getParent();
				}
			}
		}
					
		final Drawable d = getDrawable();
		if(d != null) {
			//	Work out how we need to adjust the width/height
			if(useWidthRatio && useHeightRatio) {
				double intrinsicWidth = (double)d.getIntrinsicWidth();
				double intrinsicHeight = (double)d.getIntrinsicHeight();
				
				// The drawable is fitted inside the box using the smaller scale. With a 300x500
				// box and a 200x100 drawable, wRatio is 1.5 and hRatio is 5, so sRatio is 1.5 and
				// the result is 300x150 plus padding. Adding 0.5 before the int cast rounds to the
				// nearest pixel.
				if(intrinsicWidth > 0 && intrinsicHeight > 0) {
					final double wRatio = Math.abs(width / intrinsicWidth);
					final double hRatio = Math.abs(height / intrinsicHeight);
					final double sRatio = Math.min(wRatio, hRatio);
					final int newWidth = (int)((intrinsicWidth * sRatio) + 0.5) + padWidth;
					final int newHeight = (int)((intrinsicHeight * sRatio) + 0.5) + padHeight;

					// EXACTLY specs make ImageView adopt these sizes rather than applying its own
					// sizing.
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							        MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(useWidthRatio) {
		    	double intrinsicWidth = (double)d.getIntrinsicWidth();
		    	if(intrinsicWidth > 0) {
			    	// The width spec is kept and the height is derived from it. A 300-wide box
			    	// with a 200x100 drawable gives 300*100/200 = 150, plus padHeight.
			    	final int newHeight = (int)(((width * (double)d.getIntrinsicHeight()) / intrinsicWidth) + 0.5) + padHeight;
			    	super.onMeasure(widthMeasureSpec,
			    			        MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
		    	} else {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    	}
			} else if(useHeightRatio) {
		    	double intrinsicHeight = (double)d.getIntrinsicHeight();
		    	if(intrinsicHeight > 0) {
			    	// This is the mirror of the width case. The height spec is kept and the width
			    	// is derived from it, so a 150-high box with a 200x100 drawable gives 300 plus
			    	// padWidth.
			    	final int newWidth = (int)(((height * (double)d.getIntrinsicWidth()) / intrinsicHeight) + 0.5) + padWidth;
			    	super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							        heightMeasureSpec);
		    	} else {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    	}
			} else {
				// With neither adjustMode bit set, measuring is left entirely to ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
