/*
 * Shows a progress dialog that cannot be cancelled and uses a custom layout with one text view for
 * the loading message. The text is kept in a field, so it survives whether it is set before or
 * after the layout exists. onCreate runs initView, which sets the layout, sizes the window to wrap
 * its content and reapplies the stored text.
 */
package com.mirovio.holo.holo.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mirovio.holo.holo.R;

/**
 * 自定义的加载等待框
 */
public class LoadingDialog extends ProgressDialog {

    /**
     * Last text given to setLoadingText. initView reapplies it once the layout is in place, so
     * text set before the dialog is created is not lost.
     */
    String message = "";

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * resId is passed to the constructor as the dialog theme. The text is set after show(), by
     * which point Dialog has run onCreate and the text view exists.
     */
    public static LoadingDialog showWithText(Context context, String str, int resId) {
        LoadingDialog dialog = new LoadingDialog(context, resId);
        dialog.show();
        dialog.setLoadingText(str);
        return dialog;
    }

    private void initView(Context context) {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.custom_progress_dialog);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        setLoadingText(message);
    }

    public void setLoadingText(String text) {
        message = text;
        // findViewById returns null until initView has called setContentView; in that case only
        // the field is updated.
        View view = findViewById(R.id.custom_dialog_tv_load);
        if (view != null) {
            TextView textView = (TextView) view;
            textView.setText(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(getContext());
    }

    @Override
    public void show() {
        super.show();


    }
}
