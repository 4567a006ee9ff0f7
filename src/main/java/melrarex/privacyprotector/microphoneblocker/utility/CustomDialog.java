/*
 * An AlertDialog.Builder that inflates one custom layout, hides its title, message, button row and
 * both buttons, and shows each part again only when a show* method fills it. The show* methods
 * return this for chaining, and setTitle, setMessage and setPositiveButton are routed to them so
 * plain builder calls still reach the custom view. create and show store the built AlertDialog in
 * dialog, which the button and list handlers pass to listeners and dismiss; autoDismiss set to
 * false keeps the dialog open after a tap.
 */
package melrarex.privacyprotector.microphoneblocker.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import melrarex.privacyprotector.microphoneblocker.R;

public class CustomDialog extends AlertDialog.Builder {

    /**
     * Every show* method finds its child views here, so initViews must have run first, as the
     * constructor ensures.
     */
    public View view;
    public ListView listView;
    /**
     * Null until create or show runs; a button listener fired earlier receives null as its dialog.
     */
    public AlertDialog dialog;
    public LinearLayout viewsContainer;
    /**
     * When false, button and list taps still run their listeners but leave the dialog open.
     */
    public boolean autoDismiss = true;

    public final void initViews(Context context) {
            view = LayoutInflater.from(context).inflate(R.layout.dialog_design, null);
            setView(view);
            listView = view.findViewById(R.id.mListView);
            viewsContainer = view.findViewById(R.id.mViews);
            // Everything optional starts hidden; mButtons is hidden with the buttons and shown
            // again by each of the four button methods.
            view.findViewById(R.id.mTitleNormal).setVisibility(View.GONE);
            view.findViewById(R.id.mMessage).setVisibility(View.GONE);
            view.findViewById(R.id.mButtons).setVisibility(View.GONE);
            view.findViewById(R.id.mButtonPos).setVisibility(View.GONE);
            view.findViewById(R.id.mButtonNeg).setVisibility(View.GONE);
    }

    public CustomDialog(Context context) {
        super(context);
        initViews(context);
    }

    public CustomDialog showMessage(final CharSequence text) {
        view.findViewById(R.id.mMessage).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.mMessage)).setText(text);
        return this;
    }

    public CustomDialog showMessageRes(final int textRes) {
        view.findViewById(R.id.mMessage).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.mMessage)).setText(textRes);
        return this;
    }

    /**
     * Passes 0 as the which argument, the same value the positive button passes, so a listener
     * shared by both cannot tell them apart.
     */
    public CustomDialog showNegative(final CharSequence text, final DialogInterface.OnClickListener listener) {
        view.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        view.findViewById(R.id.mButtonNeg).setVisibility(View.VISIBLE);
        ((Button)view.findViewById(R.id.mButtonNeg)).setText(text);
        view.findViewById(R.id.mButtonNeg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before the dismiss, so the dialog is still open while it runs.
                if (listener != null) listener.onClick(dialog, 0);
                dismissDialog();
            }
        });
        return this;
    }

    /**
     * Same as showNegative, with the text taken from a string resource.
     */
    public CustomDialog showNegativeRes(final int textRes, final DialogInterface.OnClickListener listener) {
        view.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        view.findViewById(R.id.mButtonNeg).setVisibility(View.VISIBLE);
        ((Button)view.findViewById(R.id.mButtonNeg)).setText(textRes);
        view.findViewById(R.id.mButtonNeg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onClick(dialog, 0);
                dismissDialog();
            }
        });
        return this;
    }

    /**
     * Replaces any click listener set earlier on the positive button; setPositiveButton also ends
     * up here.
     */
    public CustomDialog showPositive(final CharSequence text, final DialogInterface.OnClickListener listener) {
        view.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        view.findViewById(R.id.mButtonPos).setVisibility(View.VISIBLE);
        ((Button)view.findViewById(R.id.mButtonPos)).setText(text);
        view.findViewById(R.id.mButtonPos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onClick(dialog, 0);
                dismissDialog();
            }
        });
        return this;
    }

    public CustomDialog showPositiveRes(final int textRes, final DialogInterface.OnClickListener listener) {
        view.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        view.findViewById(R.id.mButtonPos).setVisibility(View.VISIBLE);
        ((Button)view.findViewById(R.id.mButtonPos)).setText(textRes);
        view.findViewById(R.id.mButtonPos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onClick(dialog, 0);
                dismissDialog();
            }
        });
        return this;
    }

    public CustomDialog removeDivider() {
        // Removes the divider drawn between list rows.
        listView.setDivider(null);
        return this;
    }

    /**
     * Unlike the title, message and buttons, the list is not made visible here, so mListView keeps
     * the visibility the layout gives it.
     */
    public CustomDialog showList(final ListAdapter adapter, final AdapterView.OnItemClickListener itemListener) {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (itemListener != null) itemListener.onItemClick(parent, itemView, position, id);
				// Same autoDismiss rule as dismissDialog, applied after the item listener has run.
				if (dialog != null && autoDismiss) dialog.dismiss();
            }
        });
        return this;
    }

    public CustomDialog showTitleRes(final int textRes) {
        view.findViewById(R.id.mTitleNormal).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.mTitleNormal)).setText(textRes);
        return this;
    }

    public CustomDialog showTitle(final CharSequence text) {
        view.findViewById(R.id.mTitleNormal).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.mTitleNormal)).setText(text);
        return this;
    }

    @Override
    public AlertDialog create() {
        // Kept so the click handlers can pass and dismiss the dialog this builder made.
        dialog = super.create();
        return dialog;
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        try {
            // Makes the window's inset background fully transparent so only the custom layout's
            // background shows; a null window or background ends in the swallowed
            // NullPointerException.
            InsetDrawable background = (InsetDrawable)dialog.getWindow().getDecorView().getBackground();
            background.setAlpha(0);
        } catch (NullPointerException npe) {}
        return dialog;
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        // super is not called, so the title appears only in the custom layout's title view.
        showTitle(title);
        return this;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // Same routing for the positive button; setNegativeButton is not overridden and still goes
        // to the builder's own button.
        showPositive(text, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        showMessage(message);
        return this;
    }

    /**
     * Shared by all four button handlers; does nothing before create or show has run, or while
     * autoDismiss is false.
     */
    public void dismissDialog() {
		if (dialog != null && autoDismiss) dialog.dismiss();
    }
}
