package com.alrato.changdu.adapter;

import android.content.Context;

import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Drop-down list of an AutoCompleteTextView: one text row per item, filtered by what is typed.
 */
public class CustomAdapter<T> extends ArrayAdapter<T> {

    public CustomAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
