// Stand-in for SimpleCropView (com.isseiaoki.simplecropview), which no registry serves: the load
// callback this app passes to CropImageView.loadAsync.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
