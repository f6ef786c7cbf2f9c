/*
 * Shows a modal, non-cancelable dialog whose only visible content is a looping frame animation.
 * The animation starts as soon as the dialog is built and stops when the dialog is dismissed.
 */
package net.lorvito.guide.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

import net.lorvito.guide.R;

/**
 * 带动画的加载对话框
 */
public class ProgressLoadingDialog extends Dialog{

	/**
	 * Held so dismiss can stop the same animation the constructor started.
	 */
	private AnimationDrawable gif_anim;

	public ProgressLoadingDialog(Context context) {
		super(context);
		
		// 设置背景透明
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// Only the layout content shows.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.custom_loading_dialog);
		setCancelable(false);
		ImageView loading_img = (ImageView) findViewById(R.id.custom_loading_img);
		loading_img.setBackgroundResource(R.drawable.loading_anim);
		// The cast holds only while the loading_anim drawable is an animation list; otherwise
		// construction fails here.
		gif_anim = (AnimationDrawable)loading_img.getBackground();
		gif_anim.start();
	}


    /**
     * Stops the animation after dismissing.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        gif_anim.stop();
    }
}
