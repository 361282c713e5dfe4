/*
 * Builds the two-step privacy consent dialogs and reports the user's final choice through a
 * Listener. In the first dialog, agree calls onAgree and disagree opens the second dialog. In the
 * second, agree reopens the first dialog rather than calling onAgree, and the base-mode button
 * calls onUseBaseMode. Both dialogs share createDialog for window sizing, limitContentHeight to
 * cap the scrolling text, and setHtmlTextWithCustomSpans so links inside the HTML open outside the
 * app.
 */
package com.tallaro.mall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import com.android.simple.R;

/**
 * 隐私政策弹窗：首次弹窗与不同意后的二次确认弹窗，内容中的链接可点击。
 */
public final class PrivacyDialogHelper {

    /**
     * limitContentHeight repeats the dialog width calculation to get the content width, so both
     * rely on this one constant.
     */
    private static final float DIALOG_WIDTH_RATIO = 0.85f;
    private static final float CONTENT_MAX_HEIGHT_RATIO = 0.62f;
    /**
     * Used only when measuring in limitContentHeight, where it is doubled for both sides and
     * converted from dp to pixels.
     */
    private static final int CONTENT_HORIZONTAL_INSET_DP = 20;

    private static final String URL_USER_AGREEMENT = "https://mall.shop.example/subPackages/pagesB/agreement/index?key=userAgreement";
    private static final String URL_PRIVACY_POLICY = "https://mall.shop.example/subPackages/pagesB/agreement/index?key=privacyPolicy";

    /**
     * The link targets are concatenated into anchor tags here; setHtmlTextWithCustomSpans later
     * turns each anchor into a CustomURLSpan.
     */
    private static final String HTML_FIRST = "请你务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，包括但不限于：<br/>1.为了保障我们的服务，维护我们的服务正常运行，改进以及优化我们的服务体验流程，我们会收集您的设备型号、设备Mac地址、唯一设备标识符(如IMEI、Android ID、ICCID、IMSI)、接入的网络方式等日志信息，这类信息是我们提供服务的必要信息。<br/>2.未经您的允许，我们不会从第三方获取、共享或向其提供您的信息。包括但不限于：为了更好的向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。<br/>进入应用前，请您务必认真阅读<a href='" + URL_USER_AGREEMENT + "'>《用户协议》</a><a href='" + URL_PRIVACY_POLICY + "'>《隐私政策》</a>全部条款，您同意并接受前述协议后方可开始使用我们的完整服务。";

    private static final String HTML_SECOND = "我们将充分尊重并保护您的隐私。关于我们需收集、处理的必要信息可查看<a href='" + URL_PRIVACY_POLICY + "'>《隐私政策》</a>。若您不同意隐私政策，可使用基础模式";

    /** 弹窗结果回调 */
    public interface Listener {
        void onAgree();
        void onUseBaseMode();
    }

    private PrivacyDialogHelper() {}

    public static void showPrivacyDialogFirst(final Activity activity, final Listener listener) {
        // A null or finishing activity returns without showing anything, and the listener is then
        // never called.
        if (activity == null || activity.isFinishing()) return;
        final Dialog dialog = createDialog(activity, R.layout.dialog_privacy_first);
        TextView tvContent = dialog.findViewById(R.id.tv_content);
        TextView btnAgree = dialog.findViewById(R.id.btn_agree);
        TextView btnDisagree = dialog.findViewById(R.id.btn_disagree);
        // The text is set before the height limit because the limit measures the filled content.
        setHtmlTextWithCustomSpans(tvContent, HTML_FIRST);
        limitContentHeight(activity, dialog.findViewById(R.id.scroll_content));

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback, because the callers finish the activity or launch
                // another from it.
                dialog.dismiss();
                if (listener != null) listener.onAgree();
            }
        });
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showPrivacyDialogSecond(activity, listener);
            }
        });
        dialog.show();
    }

    private static void showPrivacyDialogSecond(final Activity activity, final Listener listener) {
        // Only reached from the first dialog, which already rejected a null activity, so only the
        // finishing check is repeated here.
        if (activity.isFinishing()) return;
        final Dialog dialog = createDialog(activity, R.layout.dialog_privacy_second);
        TextView tvContent = dialog.findViewById(R.id.tv_content_sec);
        TextView btnAgree = dialog.findViewById(R.id.btn_agree_sec);
        TextView btnBaseMode = dialog.findViewById(R.id.btn_basemode_sec);
        setHtmlTextWithCustomSpans(tvContent, HTML_SECOND);
        limitContentHeight(activity, dialog.findViewById(R.id.scroll_content_sec));

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Agreeing here goes back to the first dialog, so onAgree is only ever called from
                // the first dialog's button.
                showPrivacyDialogFirst(activity, listener);
            }
        });
        btnBaseMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) listener.onUseBaseMode();
            }
        });
        dialog.show();
    }

    private static Dialog createDialog(Activity activity, int layoutResId) {
        Dialog dialog = new Dialog(activity);
        // The no-title feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutResId);
        // Not cancelable, so back presses and outside taps do nothing and the user has to pick a
        // button; otherwise the listener would never be called.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // Example: on a 1080 px wide screen the width is 1080 * 0.85 = 918 px.
            lp.width = (int) (dm.widthPixels * DIALOG_WIDTH_RATIO);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // dimAmount only takes effect together with FLAG_DIM_BEHIND, which is added below.
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return dialog;
    }

    /**
     * Measures the scroll view at its width inside the dialog with unbounded height. If its
     * natural height exceeds the cap, its layout height is fixed to the cap so the text scrolls.
     * Example for a 1080 x 2400 screen at density 3: width 918 - 20*2*3 = 798 px and cap 2400 *
     * 0.62 = 1488 px. Content measuring 1600 px is set to 1488, while content measuring 900 px
     * keeps its own height.
     */
    private static void limitContentHeight(Activity activity, View scrollView) {
        if (scrollView == null) return;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int maxContentHeight = (int) (dm.heightPixels * CONTENT_MAX_HEIGHT_RATIO);
        int dialogWidth = (int) (dm.widthPixels * DIALOG_WIDTH_RATIO);
        int insetPx = (int) (CONTENT_HORIZONTAL_INSET_DP * 2 * dm.density);
        int contentWidth = dialogWidth - insetPx;
        // Returns without measuring when the insets leave no positive width for an exact measure
        // spec.
        if (contentWidth <= 0) return;
        scrollView.measure(
                View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if (scrollView.getMeasuredHeight() > maxContentHeight) {
            ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
            lp.height = maxContentHeight;
            scrollView.setLayoutParams(lp);
        }
    }

    /**
     * Html.fromHtml produces URLSpans. These are copied into a mutable builder, and each one is
     * swapped for a CustomURLSpan at the same start, end and flags, which changes click handling
     * and link colour without changing the text.
     */
    private static void setHtmlTextWithCustomSpans(TextView textView, String html) {
        Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        // getSpans returns an array, so removing spans inside the loop does not disturb the
        // iteration.
        URLSpan[] urlSpans = builder.getSpans(0, builder.length(), URLSpan.class);
        for (URLSpan span : urlSpans) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            int flags = builder.getSpanFlags(span);
            builder.removeSpan(span);
            builder.setSpan(new CustomURLSpan(span.getURL()), start, end, flags);
        }
        textView.setText(builder);
        // Without LinkMovementMethod the ClickableSpans in a TextView would not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static class CustomURLSpan extends ClickableSpan {
        private final String url;
        CustomURLSpan(String url) { this.url = url; }
        @Override
        public void onClick(View widget) {
            try {
                // Opens the link with ACTION_VIEW. Any failure, such as no app to handle it, shows
                // a short toast instead of crashing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                widget.getContext().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(widget.getContext(), "无法打开链接", Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Replaces the default link colour and removes the underline after super applies its
            // defaults.
            ds.setColor(Color.parseColor("#FF4B5F"));
            ds.setUnderlineText(false);
        }
    }
}
