// Stand-in for the export/import tool's ImageLayoutFactory: gives the layout in which image paths are file names.
package com.systinet.platform.tools.expimp.files;

import com.hp.systinet.soa.image.Layout;

public class ImageLayoutFactory {

    public Layout createLayout() {
        return new Layout();
    }
}
