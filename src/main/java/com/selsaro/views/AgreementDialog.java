/*
 * Non-cancelable dialog fragment that shows the service agreement and privacy notice with two
 * tappable titles plus agree and disagree buttons. onViewCreated sizes the window, finds the views
 * and then fills the text; every tap is forwarded to the IAgreementDialog listener, so
 * setIAgreementDialog must be called before the user can tap anything.
 */
package com.selsaro.views;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selsaro.cloudshop.R;

public class AgreementDialog extends DialogFragment {

    private View view;
    private LinearLayoutCompat ll1, ll2;
    private TextView tvAgreement;
    private TextView tvBtn1, tvBtn2;

    /**
     * Builds the fragment and attaches the given bundle as its arguments.
     */
    public static AgreementDialog newInstance(Bundle args) {
        AgreementDialog fragment = new AgreementDialog();
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_agreement, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //设置宽度为屏宽。
        final Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        // With MATCH_PARENT width, this 40 dp side padding leaves a margin on each side instead of
        // an edge-to-edge dialog.
        window.getDecorView().setPadding(dp2px(40), 0, dp2px(40), 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        tvAgreement = view.findViewById(R.id.tv_agreement);
        ll1 = view.findViewById(R.id.ll_1);
        ll2 = view.findViewById(R.id.ll_2);
        tvBtn1 = view.findViewById(R.id.tv_btn_1);
        tvBtn2 = view.findViewById(R.id.tv_btn_2);

        // Must run after the view lookups above, because it writes to the text view and the
        // buttons.
        setAgreementContent();
        // Back press and outside touches no longer dismiss the dialog, so the user has to choose
        // one of the two buttons.
        setCancelable(false);
    }

    /**
     * Marks each bracketed title as a clickable span and wires both buttons to the listener.
     */
    private void setAgreementContent() {
        String string = "你可阅读《服务协议》和《隐私政策》了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。";
        SpannableString spannableString = new SpannableString(string);
        // The span range is found with lastIndexOf on the title itself, so the title has to appear
        // in the sentence; each one appears only once.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#1292FF"));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
                ds.setFakeBoldText(true);
            }

            @Override
            public void onClick(@NonNull View view) {
                // Throws if no listener was set before the title is tapped.
                listener.onClickUserAgreement();
            }
        }, string.lastIndexOf("《服务协议》"), string.lastIndexOf("《服务协议》") + "《服务协议》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#1292FF"));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
                ds.setFakeBoldText(true);
            }

            @Override
            public void onClick(@NonNull View view) {
                listener.onClickPrivacy();
            }
        }, string.lastIndexOf("《隐私政策》"), string.lastIndexOf("《隐私政策》") + "《隐私政策》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod, taps on the clickable spans would never reach their onClick.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the colored background that would otherwise flash over a
        // tapped title.
        tvAgreement.setHighlightColor(Color.TRANSPARENT);
        tvAgreement.setText(spannableString);

        tvBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAgree();
            }
        });
        tvBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDisagree();
            }
        });

    }


    /**
     * Rounds to the nearest pixel, e.g. 40 dp at density 3.0 gives 40 × 3.0 + 0.5 = 120.5,
     * truncated to 120.
     */
    private int dp2px(float dpVal) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpVal * scale + 0.5f);
    }


    /**
     * Receives every tap from the dialog; it stays null until setIAgreementDialog is called.
     */
    private IAgreementDialog listener;

    public void setIAgreementDialog(IAgreementDialog listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the two title links and the two buttons; the dialog does not close itself, so
     * the host must act in onAgree and onDisagree.
     */
    public interface IAgreementDialog {
        void onClickUserAgreement();

        void onClickPrivacy();

        void onAgree();

        void onDisagree();
    }
}
