/* Stand-in for the game runtime that hosts the extension: the images of the application by handle. */
package Banks;

import java.util.HashMap;
import java.util.Map;

public class CImageBank {
    private final Map<Short, CImage> images = new HashMap<>();

    public void addImage(short handle, CImage image) {
        images.put(handle, image);
    }

    public CImage getImageFromHandle(short handle) {
        return images.get(handle);
    }
}
