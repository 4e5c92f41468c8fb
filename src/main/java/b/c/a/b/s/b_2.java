// Thin pass-through, under its short name, to Material's MaterialAlertDialogBuilder: every call is handed on.
package b.c.a.b.s;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class b_2 {
    final MaterialAlertDialogBuilder builder;

    public b_2(Context context) {
        builder = new MaterialAlertDialogBuilder(context);
    }

    /** setTitle */
    public b_2 b_5(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    /** setMessage */
    public b_2 a_7(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    /** setView */
    public b_2 b_7(View view) {
        builder.setView(view);
        return this;
    }

    /** setPositiveButton */
    public b_2 c_5(int textId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
        return this;
    }

    /** setNegativeButton */
    public b_2 a_8(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    /** setNeutralButton */
    public b_2 b_6(int textId, DialogInterface.OnClickListener listener) {
        builder.setNeutralButton(textId, listener);
        return this;
    }

    /** setSingleChoiceItems */
    public b_2 a_10(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        builder.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    /** create */
    public AlertDialog a() {
        return builder.create();
    }

    /** show */
    public AlertDialog c() {
        return builder.show();
    }
}
