package biz.syriro.restaurant.kds;

import org.robolectric.annotation.GraphicsMode;

/** The start where Robolectric's native graphics exists (x86_64): each screen is also saved as a picture. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWithPictures extends Start {
    @Override
    protected boolean pictures() {
        return true;
    }
}
