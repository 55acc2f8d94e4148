/*
 * Builds a list dialog of restore options from a fixed set of feature numbers, leaving out the
 * print subscription entry unless the caller's flag says the user has one. The flag travels in the
 * fragment's arguments, so it is still there when the fragment is recreated. A tap reports the
 * entry's feature number, not its row, to the host activity.
 */
package ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.thebestyou.bestyou.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The ways to get bought issues back. The host activity is the FeatureListener and is given the
 * chosen feature: 0 restore purchases, 1 log in, 2 gift code, 3 print subscription (offered only
 * to print subscribers), 4 contact support.
 */
public class RestoreDialogFragment extends DialogFragment {

    private static final String KEY_PRINT_SUBSCRIPTION = "hasprintsubscription";
    private static final int FEATURE_PRINT_SUBSCRIPTION = 3;

    public interface FeatureListener {
        void onFeatureSelected(int which);
    }

    public static DialogFragment newInstance(boolean hasPrintSubscription) {
        RestoreDialogFragment fragment = new RestoreDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_PRINT_SUBSCRIPTION, hasPrintSubscription);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The feature numbers double as indexes into the restore_features string array, so that
        // array must hold its five labels in this order.
        final ArrayList<Integer> features = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4));
        if (!getArguments().getBoolean(KEY_PRINT_SUBSCRIPTION)) {
            // Integer.valueOf makes this remove(Object), so the entry whose value is 3 is dropped,
            // wherever it sits in the list.
            features.remove(Integer.valueOf(FEATURE_PRINT_SUBSCRIPTION));
        }
        String[] names = getResources().getStringArray(R.array.restore_features);
        String[] labels = new String[features.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = names[features.get(i)];
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.restore_dialog_title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    // The tapped row is mapped back through features: with the print subscription
                    // left out, row 3 is feature 4, contact support. The host activity must
                    // implement FeatureListener, or the cast fails.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((FeatureListener) getActivity()).onFeatureSelected(features.get(which));
                    }
                })
                .create();
    }
}
