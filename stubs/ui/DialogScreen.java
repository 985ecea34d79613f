// Stand-in for androidx DialogFragment: its view, its dialog (or null) and whether it shows as a dialog.
package ui;

import android.app.Dialog;
import android.view.View;

public final class DialogScreen {
    public final boolean showsDialog;
    public final Dialog dialog;
    private final View view;

    public DialogScreen(View view, Dialog dialog, boolean showsDialog) {
        this.view = view;
        this.dialog = dialog;
        this.showsDialog = showsDialog;
    }

    public View obtainView() {
        return view;
    }
}
