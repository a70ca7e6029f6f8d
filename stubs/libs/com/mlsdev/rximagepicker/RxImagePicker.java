// Stand-in for com.mlsdev.rximagepicker (no registry serves it): starts the system camera or gallery from a small
// activity of its own and emits the image's Uri once the answer comes.
package com.mlsdev.rximagepicker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxImagePicker {

    static PublishSubject<Uri> pending;

    private final Context context;

    private RxImagePicker(Context context) {
        this.context = context;
    }

    public static RxImagePicker with(Context context) {
        return new RxImagePicker(context);
    }

    public Observable<Uri> requestImage(Sources source) {
        pending = PublishSubject.create();
        context.startActivity(new Intent(context, HiddenActivity.class)
                .putExtra(HiddenActivity.EXTRA_SOURCE, source.name())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return pending;
    }
}
