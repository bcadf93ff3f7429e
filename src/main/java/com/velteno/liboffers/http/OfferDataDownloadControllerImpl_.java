/*
 * Injects the context and a UuidManager into the fields the parent class reads, and runs the
 * parent's download as a BackgroundExecutor task instead of on the caller's thread. getInstance_
 * creates a new instance on every call, and rebind swaps the context and fetches the UuidManager
 * again. Any throwable escaping the parent's download is passed to the default uncaught exception
 * handler.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.user.UuidManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class OfferDataDownloadControllerImpl_
    extends OfferDataDownloadControllerImpl
{

    private Context context_;

    private OfferDataDownloadControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static OfferDataDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferDataDownloadControllerImpl_(context);
    }

    private void init_() {
        uuidManager = UuidManager_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void downloadOfferData(final String baseUrl, final OfferSession.StoreType storeType, final OfferDataDownloadControllerListener listener) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    OfferDataDownloadControllerImpl_.super.downloadOfferData(baseUrl, storeType, listener);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
