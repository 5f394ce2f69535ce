// Stand-in for Android-PickerView 3.x (not served by any registry here): the callback that binds a
// custom picker layout.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
