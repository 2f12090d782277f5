// Stand-in for Giphy's UI SDK (com.giphy.sdk.ui.views): the picker dialog. Giphy's servers cannot
// be reached here, so it shows a plain dialog with no results; a selection reaches the activity's
// GifSelectionListener.onGifSelected as the real picker would deliver it, and dismissing the
// dialog reports onDismissed.
package com.giphy.sdk.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;

public class GiphyDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();

    private GPHSettings settings = new GPHSettings();

    public interface GifSelectionListener {
        void onGifSelected(@NonNull Media media, String searchTerm, @NonNull GPHContentType selectedContentType);

        void onDismissed(@NonNull GPHContentType selectedContentType);

        void didSearchTerm(@NonNull String term);
    }

    public static final class Companion {
        private Companion() {
        }

        public GiphyDialogFragment newInstance(GPHSettings settings, String apiKey, Boolean verificationMode) {
            GiphyDialogFragment fragment = new GiphyDialogFragment();
            fragment.settings = settings;
            return fragment;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle("GIPHY")
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof GifSelectionListener) {
            ((GifSelectionListener) getActivity()).onDismissed(settings.getMediaTypeConfig()[0]);
        }
    }
}
