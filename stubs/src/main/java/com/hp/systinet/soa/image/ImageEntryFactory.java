// Stand-in for the image library's ImageEntryFactory: opens an image directory with the layout of its layout factory.
package com.hp.systinet.soa.image;

import com.systinet.platform.tools.expimp.files.ImageLayoutFactory;

import java.io.File;

public class ImageEntryFactory {

    private ImageLayoutFactory layoutFactory;

    public void setLayoutFactory(ImageLayoutFactory layoutFactory) {
        this.layoutFactory = layoutFactory;
    }

    public ImageEntryDirectory getImage(String path) {
        return new ImageEntryDirectory(new File(path), layoutFactory.createLayout());
    }
}
