// Stand-in for NiceSpinner of the nicespinner library (org.angmarch.views), which is not served.
package org.angmarch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/** A Spinner whose listener, as NiceSpinner's, hears only picks of another item, not the preset index. */
public class NiceSpinner extends Spinner {
    private int shown;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        shown = 0;
        super.setAdapter(adapter);
    }

    public void setSelectedIndex(int position) {
        shown = position;
        setSelection(position);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == shown) return;
                shown = position;
                listener.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }
}
