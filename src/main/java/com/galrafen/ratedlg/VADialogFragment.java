package com.galrafen.ratedlg;

import android.app.DialogFragment;

/**
 * Base of the library's dialogs: a framework DialogFragment, shown through
 * Activity.getFragmentManager().
 */
public class VADialogFragment extends DialogFragment {
}
