/*
 * A compound button that inflates fragment_button into itself and switches among four modes. Each
 * mode is a combination of label text, text colour and background drawable. The colour and
 * background changes go through Utility.Anim helpers, while the text is set directly. setText
 * changes only the label and leaves the mode's colours in place.
 */
package melrarex.privacyprotector.microphoneblocker.utility.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

/**
 * Главная кнопка сканирования и исправления проблем. Имеет 4 режима.
 * Мульти-режимная кнопка с анимацией переключения режимов.
 */
public class MainButton extends LinearLayout {

    public View contentView;

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MainButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        // Inflating with a root and attachToRoot true returns the root, so contentView is this
        // button and lookups search its inflated children.
        contentView = LayoutInflater.from(context).inflate(R.layout.fragment_button, this, true);
    }

    /**
     * Green, and any value not matched below including null, keeps these defaults; Red swaps only
     * the colours, and Fix swaps only the text and keeps the green look.
     */
    public void setMode(ButtonMode mode) {
        String text = getContext().getString(R.string.main_button_scan);
        int color = R.color.buttonScanGreenText;
        int drawable = R.drawable.button_scan_green;

        if (mode == ButtonMode.Red) {
            color = R.color.buttonScanRedText;
            drawable = R.drawable.button_scan_red;
        } else if (mode == ButtonMode.Disabled) {
            text = getContext().getString(R.string.main_button_scan);
            color = R.color.buttonScanDisabledText;
            drawable = R.drawable.button_scan_disabled;
        } else if (mode == ButtonMode.Fix) {
            text = getContext().getString(R.string.main_details_adapter_fix);
        }

        ((TextView) contentView.findViewById(R.id.mText)).setText(text);
        // The text colour and the background are passed to Utility.Anim helpers rather than set on
        // the views directly.
        Utility.Anim.animateTextColor(contentView.findViewById(R.id.mText), ContextCompat.getColor(getContext(), color));
        Utility.Anim.crossFadeBackground(contentView.findViewById(R.id.mMain), ContextCompat.getDrawable(getContext(), drawable));
    }

    /**
     * Only the label changes; the colour and background stay as the last setMode left them.
     */
    public void setText(String text) {
        ((TextView) contentView.findViewById(R.id.mText)).setText(text);
    }

    public enum ButtonMode {
        Green,
        Red,
        Disabled,
        Fix
    }
}
