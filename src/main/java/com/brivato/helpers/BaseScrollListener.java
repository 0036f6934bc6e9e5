/*
 * Abstract RecyclerView scroll listener base that only supplies a shared log tag.
 */
package com.brivato.helpers;

import android.support.v7.widget.RecyclerView;

public abstract class BaseScrollListener extends RecyclerView.OnScrollListener {

    public static String logTag = BaseScrollListener.class.getSimpleName();
}
