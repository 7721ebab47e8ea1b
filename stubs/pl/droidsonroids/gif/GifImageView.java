// Stand-in for android-gif-drawable's GifImageView, whose native decoder cannot load under
// Robolectric: an ImageView that shows the file's first frame as a plain drawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        setImageDrawable(Drawable.createFromPath(uri.getPath()));
    }
}
