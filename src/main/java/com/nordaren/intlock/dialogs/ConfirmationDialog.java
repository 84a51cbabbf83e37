package com.nordaren.intlock.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nordaren.intlock.R;

/**
 * Full-screen yes/no dialog. Every way of closing it reports exactly one of onOkClick or
 * onCancelClick to the listener.
 */
public class ConfirmationDialog extends DialogFragment {

    public interface ConfirmationDialogListener {
        void onOkClick(ConfirmationDialog dialog);
        void onCancelClick(ConfirmationDialog dialog);
    }

    /**
     * Set only through newInstance. A dialog the system recreates (as on rotation) has none, and
     * closes itself in onCreate.
     */
    ConfirmationDialogListener mListener;

    Button mBtOk;
    ImageButton mBtCancel;
    TextView mTvTitle;
    TextView mTvMessage;
    View mIvCancelBig;

    /**
     * String resource ids. Zero means the text from the layout is kept.
     */
    int mTitle;
    int mMessage;
    int mOk;

    /**
     * Set before a button reports, so onDismiss does not also report a cancel: the listener's
     * dismiss() runs onDismiss at once.
     */
    boolean mDismissing = false;

    /**
     * Title, message and button text are held in fields rather than in the arguments Bundle.
     */
    public static ConfirmationDialog newInstance(ConfirmationDialogListener listener, final int title, final int message, final int ok) {
        ConfirmationDialog frag = new ConfirmationDialog();
        Bundle args = new Bundle();
        frag.mTitle = title;
        frag.mMessage = message;
        frag.mOk = ok;
        frag.setArguments(args);
        frag.mListener = listener;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        return inflater.inflate(R.layout.fragment_confirmation_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindView(view);
    }

    private void bindView(View view) {
        mBtOk = view.findViewById(R.id.bt_ok);
        mBtCancel = view.findViewById(R.id.ibt_cancel);
        mTvTitle = view.findViewById(R.id.tv_title);
        mTvMessage = view.findViewById(R.id.tv_message);
        mIvCancelBig = view.findViewById(R.id.iv_cancel_big);

        if (mTitle != 0) mTvTitle.setText(mTitle);
        if (mMessage != 0) mTvMessage.setText(mMessage);
        if (mOk != 0) mBtOk.setText(mOk);

        mBtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDismissing = true;
                mListener.onOkClick(ConfirmationDialog.this);
            }
        });

        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDismissing = true;
                mListener.onCancelClick(ConfirmationDialog.this);
            }
        });

        mIvCancelBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDismissing = true;
                mListener.onCancelClick(ConfirmationDialog.this);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stretches the window to the activity's full width and to its measured height, so the
        // dialog covers the screen.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getActivity().getWindow().getDecorView().getMeasuredHeight());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A dialog without a frame, so the inflated layout supplies all of the visible chrome.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
        if (mListener == null) dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Back press or outside touch closes the dialog without a click, so it counts as a cancel.
        // Torn down with its screen after the state is saved (as on rotation), it reports nothing.
        if (!mDismissing && !isStateSaved()) {
            mListener.onCancelClick(this);
        }
    }
}
