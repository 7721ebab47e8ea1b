/*
 * Shows a full-width, centred dialog that holds an animated image and a close control. Callers
 * chain Builder(), then setGifUrl and setOnClickListener, then show(). Builder must come first
 * because it inflates the layout and assigns both view fields. onCreate runs when the dialog is
 * first shown and sizes the image only if Builder has already set it. Tapping the root view or the
 * close view dismisses the dialog, and so does tapping the image once setOnClickListener is used.
 */
package com.garsavik.foundation.promote;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsavik.blhvideo.R;

import java.io.File;

import pl.droidsonroids.gif.GifImageView;

public class GifDialog extends Dialog{

	private GifImageView gifImageView;
	private ImageView closeImageView;

	public GifDialog(Activity context){
		super(context, R.style.GifDialogTheme);
		this.setOwnerActivity(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.getWindow().setGravity(Gravity.CENTER);          

        WindowManager m = getWindow().getWindowManager(); 
        Display d = m.getDefaultDisplay(); //为获取屏幕宽、高
        WindowManager.LayoutParams p = getWindow().getAttributes(); //获取对话框当前的参数值

        int width = d.getWidth();
        int height = d.getHeight();
        // The window takes the full display width, while its height is left as the theme sets it.
        p.width = width;
        this.getWindow().setAttributes(p);
        
        if(gifImageView!=null){
        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	// Side margins are a fraction of the screen width. A landscape 1920x1080 display gives
        	// 0.2*1920 = 384 px on each side, and a portrait 1080x1920 display gives 0.1*1080 =
        	// 108 px.
        	double hPad = width * (width>height ? 0.2 : 0.1);
        	layoutParams.leftMargin = (int) hPad;
        	layoutParams.rightMargin = (int) hPad;
        	gifImageView.setLayoutParams(layoutParams);
        }
	}

	public GifDialog Builder() {
		View view = View.inflate(this.getContext(), R.layout.dialog_gif, null);
		gifImageView = view.findViewById(R.id.gif_imageview);
		closeImageView = view.findViewById(R.id.close);
		this.setContentView(view);
		this.setCanceledOnTouchOutside(true);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		closeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return this;
	}
	
	public GifDialog setGifUrl(File gifFile){
		this.gifImageView.setImageURI(Uri.fromFile(gifFile));
		return this;
	}
	
	@Override
	public void show(){
		super.show();
	}
	
	public GifDialog setOnClickListener(final View.OnClickListener onClickListener){
		gifImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismisses before forwarding the tap, so the caller's listener runs with the
				// dialog already closing.
				dismiss();
				onClickListener.onClick(v);
			}
		});
		return this;
	}


}
