package com.solberen.android.easyapp.base.fragments;

import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A leaf page that shows its "data" object as HTML, in the frame the list screens use for a
 * single item: the virtual app's style.css and the module's CSS classes.
 */
public abstract class EAChildWebViewFragment extends EAWebViewFragment {

    public EAChildWebViewFragment() {
        // true: the object is turned into HTML rather than read as a URL.
        super(true);
    }

    /**
     * The object's content as HTML.
     */
    public abstract String toHTML(EAObject dataObject);

    @Override
    public String determineDataToLoadFromObject(EAObject dataObject) {
        StringBuilder page = new StringBuilder();
        page.append("<html><head>");
        // On load the div's inline display is still empty, not 'block', so toggle sets it to
        // 'block' and the content appears.
        page.append("<script language=\"javascript\" type=\"text/javascript\">function toggle(id) { var state = document.getElementById(id).style.display; if (state == 'block') { document.getElementById(id).style.display = 'none'; } else { document.getElementById(id).style.display = 'block' } }; window.onload = function WindowLoad(event) { toggle('hidden'); }</script>");
        // style.css resolves against the virtual app's base URL, the same base given to
        // loadDataWithBaseURL.
        page.append("<link href='" + EAAssetManager.getWebViewBaseURL(mParentActivity.getCurrentVirtualApp().getVirtualAppID()) + "style.css' ");
        page.append("rel='stylesheet' type='text/css' /></head><body>");
        // The two nested classes let style.css style by module type and by the single module
        // instance.
        page.append("<div class='" + mModuleClassName + "'><div class='" + mModuleClassName + "_" + mModuleID + "'>");
        page.append("<div id='hidden'>");
        page.append(toHTML(dataObject));
        page.append("</div></div></div></body></html>");
        return page.toString();
    }

    @Override
    protected void loadWebViewFromDataObject() {
        super.loadWebViewFromDataObject();
        if (mWebView != null) {
            // transparent, so that the screen's background shows through the page
            mWebView.setBackgroundColor(0);
        }
    }
}
