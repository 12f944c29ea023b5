/*
 * Keeps a Context fixed at construction and a TextView that can be set or replaced at any time.
 */
package com.belnenex.businessclient.tvremote;

import android.content.Context;
import android.widget.TextView;

public final class TextViewHolder {
    private final Context context;
    private TextView textView;

    public TextViewHolder(Context context) {
        this.context = context;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
