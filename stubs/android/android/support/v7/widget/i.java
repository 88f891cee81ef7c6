/*
 * Stand-in for the Android support library's check box (shrunk name i): the platform CheckBox.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.CheckBox;

public class i extends CheckBox {

    public i(Context context) {
        super(context);
    }
}
