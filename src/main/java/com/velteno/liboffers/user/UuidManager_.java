/*
 * Subclass of UuidManager that supplies its Context. getInstance_ returns a new instance on every
 * call, and init_ copies the given Context into the inherited context field before any method uses
 * it.
 */
package com.velteno.liboffers.user;

import android.content.Context;

public final class UuidManager_
    extends UuidManager
{

    private Context context_;

    private UuidManager_(Context context) {
        context_ = context;
        init_();
    }

    public static UuidManager_ getInstance_(Context context) {
        return new UuidManager_(context);
    }

    private void init_() {
        context = context_;
    }

}
