/*
 * Builds one of three dialogs, chosen by the target request code that the caller sets together
 * with a target fragment. The delete and delete-all dialogs report confirmation by calling the
 * target fragment's onActivityResult with that same request code and RESULT_OK; cancelling reports
 * nothing. The about dialog only shows an inflated layout. Any other request code yields the base
 * class's default dialog.
 */
package com.melsalix.nviewer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.melsalix.nviewer.R;

public class ConnectListDialogFragment extends DialogFragment {

    /**
     * Request codes the caller passes as the target request code; only DELETE_DIALOG,
     * DELETE_ALL_DIALOG and ABOUT_DIALOG build a dialog here, and the rest fall through to the
     * default.
     */
    public static final int ACTIVITY_EDIT = 1;
    public static final int DELETE_DIALOG = 2;
    public static final int DELETE_ALL_DIALOG = 3;
    public static final int ABOUT_DIALOG = 4;
    public static final int ERROR_DIALOG = 5;
    int dialogT;

    public interface OnCloseListDialogListener {
        public void onDialogListSelection(int item);
    }

    /**
     * Stores the code under the dialogT key; create instances this way, since onCreateDialog reads
     * the argument bundle and would fail on a fragment that has no arguments.
     */
    public static ConnectListDialogFragment newInstance(int title) {
        ConnectListDialogFragment frag = new ConnectListDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialogT", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogT = getArguments().getInt("dialogT");

        // The caller must set a target fragment and request code before showing, because the
        // positive buttons call back into getTargetFragment().
        switch (this.getTargetRequestCode()) {

            case DELETE_DIALOG:
                return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.confirm_conn_delete)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(getActivity(), "Delete", 2000).show();
                                // Passes the same request code back so the target can tell a
                                // single delete from delete-all; the intent is null, so the target
                                // acts on the code alone.
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            // AlertDialog dismisses itself after any button press, so this empty
                            // handler just closes the dialog without notifying the target.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .create();

            case DELETE_ALL_DIALOG:
                return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.confirm_conn_delete_all)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(getActivity(), "Delete All", 2000).show();
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .create();

            case ABOUT_DIALOG:
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                LayoutInflater factory = getActivity().getLayoutInflater();
                // The layout is inflated with a null parent and attached only through setView; the
                // Ok button does nothing beyond the automatic dismiss.
                dialog.setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.about)
                        .setView(factory.inflate(R.layout.dialog_about, null))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                return dialog.create();

        }
        // Reached for ACTIVITY_EDIT, ERROR_DIALOG or any unknown request code.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


}
