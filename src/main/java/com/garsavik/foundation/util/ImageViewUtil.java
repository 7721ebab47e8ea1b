package com.garsavik.foundation.util;

import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageViewUtil {
	
	/**
	 *  @用途:  按16/9的比例设置imageview的高度
	 *  @param  image
	 */
	static public ImageView setHeightWith16x9(ImageView image) {
		return setHeight(image, (double)9/16);

	}
	
	/**
	 *  @用途:  设置ImageView为1:1
	 *  @param  image
	 *  @return ImageView
	 */
	static public ImageView setHeightWith1x1(ImageView image) {
		return setHeight(image, 1.0);

	}

	/**
	 *  @用途:  设置ImageView的比例
	 *  @param  image
	 *  @param  proportion 高/宽
	 *  @return ImageView
	 */
	static public ImageView setHeight(ImageView image,double proportion) {
		// The height is the width times the ratio, truncated: width 1600 at 9/16 gives 900. Before
		// layout getWidth is 0, so both sizes become 0.
		int h = (int) (image.getWidth() * proportion);
		ViewGroup.LayoutParams para;
		// The parent's own LayoutParams, margins included, are kept and only resized; an image
		// without any gets plain ones.
		para = image.getLayoutParams();
		if (para == null) {
			para = new ViewGroup.LayoutParams(image.getWidth(), h);
		}
		para.width = image.getWidth();
		para.height = h;
		image.setLayoutParams(para);
		return image;

	}
}
