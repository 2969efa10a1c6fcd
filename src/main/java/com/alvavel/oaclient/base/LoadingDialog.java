package com.alvavel.oaclient.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alvavel.oaclient.R;

/**
 * Waiting window shown while a list loads: the loading animation of loading_dlg, not cancelable by
 * a touch outside. The caller dismisses it when the request ends.
 */
public class LoadingDialog extends Dialog {
    private ImageView loadingImage;

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dlg, null);
        loadingImage = (ImageView) view.findViewById(R.id.iv_loading);
        setCanceledOnTouchOutside(false);
        setContentView(view);
    }

    @Override
    public void show() {
        super.show();
        Drawable background = loadingImage.getBackground();
        if (background instanceof AnimationDrawable) {
            ((AnimationDrawable) background).start();
        }
    }

    @Override
    public void dismiss() {
        Drawable background = loadingImage.getBackground();
        if (background instanceof AnimationDrawable) {
            ((AnimationDrawable) background).stop();
        }
        super.dismiss();
    }
}
