// Stand-in for the size a phone's web view takes, which the host (Robolectric) has none of: its web
// view has no engine to measure it, so it stays 0 px whatever room its layout gives it. Here it takes
// the room its layout gives, as an engine's view does before its page is drawn. A test names it in
// @Config(shadows = ...).
package device;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

@Implements(WebView.class)
public class ShadowSizedWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unlike a real WebView, whose engine measures its content, this takes the spec's size
        // under EXACTLY or AT_MOST and the minimum size under UNSPECIFIED.
        Reflector.reflector(ViewLayout.class, webView).setMeasuredDimension(
                View.getDefaultSize(webView.getMinimumWidth(), widthMeasureSpec),
                View.getDefaultSize(webView.getMinimumHeight(), heightMeasureSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return Reflector.reflector(ViewLayout.class, webView).setFrame(left, top, right, bottom);
    }

    /** A plain view's own measuring and placing, which the web view's engine would override. */
    @ForType(View.class)
    interface ViewLayout {
        @Direct
        void setMeasuredDimension(int measuredWidth, int measuredHeight);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
