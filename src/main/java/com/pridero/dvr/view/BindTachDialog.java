/*
 * Shows a yes/no prompt built from the bindtach_dialog layout. The yes button starts the
 * BindChezaiyi activity and then closes the dialog. The no button only closes it. Each constructor
 * stores the context so the click listener can launch the activity later.
 */
package com.pridero.dvr.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.activity.BindChezaiyi;

public class BindTachDialog extends Dialog {
    /**
     * Set by every constructor, and used only by the yes listener to build and start the Intent.
     */
    private Context context;

    public BindTachDialog(Context context) {
        super(context);
        this.context = context;
    }

    public BindTachDialog(Context context, boolean cancelable,
                          DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    public BindTachDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find no views.
        this.setContentView(R.layout.bindtach_dialog);

        TextView confirmView = (TextView) this
                .findViewById(R.id.binddialog_btn_yes);
        TextView cancelView = (TextView) this
                .findViewById(R.id.binddialog_btn_no);

        confirmView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BindChezaiyi.class);
                // The activity is launched before dismiss, so closing the dialog does not cancel
                // the launch.
                context.startActivity(intent);
                dismiss();
            }
        });


        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
