package com.vallevel.transfer;

import android.graphics.Bitmap;

/**
 * How a container is shown: name, image and color.
 */
public interface IPIMContainerDisplayAttributes {

    String getDisplayName();

    Bitmap getImage();

    int getColor();
}
