// Stand-in for Giphy's UI SDK (com.giphy.sdk.ui): the picker settings this app sets. The stand-in
// picker reads only the content types.
package com.giphy.sdk.ui;

import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.models.enums.RenditionType;

public class GPHSettings {
    private GPHContentType[] mediaTypeConfig = GPHContentType.values();

    public void setRating(RatingType rating) {
    }

    public void setMediaTypeConfig(GPHContentType[] mediaTypeConfig) {
        this.mediaTypeConfig = mediaTypeConfig;
    }

    public void setRenditionType(RenditionType renditionType) {
    }

    public void setShowConfirmationScreen(boolean showConfirmationScreen) {
    }

    public GPHContentType[] getMediaTypeConfig() {
        return mediaTypeConfig;
    }
}
