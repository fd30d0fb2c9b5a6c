/*
 * A Dialog whose only addition is a required theme argument.
 */
package com.pridero.dvr.view;

import android.app.Dialog;
import android.content.Context;

public class MyDialog extends Dialog {
	
    public MyDialog(Context context, int theme) {
        super(context, theme);
    }

}
