package com.nordaren.intlock.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.nordaren.intlock.R;

/**
 * Asks for a key. The typed text goes to onOkClick, and any other way of closing counts as a
 * cancel.
 */
public class RetrieveKeyDialog extends DialogFragment {
    public interface RetrieveKeyDialogListener {
        void onOkClick(RetrieveKeyDialog dialog, String key);
        void onCancelClick(RetrieveKeyDialog dialog);
    }

    /**
     * Set only through newInstance. A dialog the system recreates (as on rotation) has none, and
     * closes itself in onCreate.
     */
    RetrieveKeyDialogListener mListener;

    Button mBtOk;
    ImageButton mBtCancel;
    View mIvCancelBig;
    EditText mEtKey;

    /**
     * Set before a button reports, so onDismiss does not also report a cancel: the listener's
     * dismiss() runs onDismiss at once.
     */
    boolean mDismissing = false;

    public static RetrieveKeyDialog newInstance(RetrieveKeyDialogListener listener) {
        RetrieveKeyDialog frag = new RetrieveKeyDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        frag.mListener = listener;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        return inflater.inflate(R.layout.fragment_recovery_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindView(view);
    }

    private void bindView(View view) {
        mBtOk = view.findViewById(R.id.bt_ok);
        mBtCancel = view.findViewById(R.id.ibt_cancel);
        mIvCancelBig = view.findViewById(R.id.iv_cancel_big);
        mEtKey = view.findViewById(R.id.et_key);

        mBtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw field text is passed unchecked and may be empty.
                mDismissing = true;
                mListener.onOkClick(RetrieveKeyDialog.this, mEtKey.getText().toString());
            }
        });

        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDismissing = true;
                mListener.onCancelClick(RetrieveKeyDialog.this);
            }
        });

        // The large cancel view behaves exactly like the cancel button.
        mIvCancelBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDismissing = true;
                mListener.onCancelClick(RetrieveKeyDialog.this);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Matches the activity's full width and measured height so the dialog fills the screen.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getActivity().getWindow().getDecorView().getMeasuredHeight());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
        if (mListener == null) dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Closing without a button counts as a cancel, so the listener always hears one outcome.
        // Torn down with its screen after the state is saved (as on rotation), it reports nothing.
        if (!mDismissing && !isStateSaved()) {
            mListener.onCancelClick(this);
        }
    }

}
