/*
 * Stand-in for the Android support library's AppCompatCheckBox: the platform CheckBox.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.CheckBox;

public class AppCompatCheckBox extends CheckBox {

    /**
     * Only the Context constructor, unlike the library's, so it cannot be inflated from layout
     * XML.
     */
    public AppCompatCheckBox(Context context) {
        super(context);
    }
}
