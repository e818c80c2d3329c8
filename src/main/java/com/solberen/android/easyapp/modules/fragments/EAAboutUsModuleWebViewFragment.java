package com.solberen.android.easyapp.modules.fragments;

import android.text.TextUtils;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;

/**
 * The detail page of one item of the About module: its name as the heading and its description
 * (HTML) below.
 */
public class EAAboutUsModuleWebViewFragment extends EAChildWebViewFragment {

    @Override
    public String toHTML(EAObject dataObject) {
        return aboutItemToHTML(dataObject);
    }

    /**
     * The HTML of an About item, shared with the list, which shows a single item itself.
     */
    static String aboutItemToHTML(EAObject dataObject) {
        // An empty name and description give an empty string.
        StringBuffer htmlBuffer = new StringBuffer();
        if (dataObject.getObjectName() != null && dataObject.getObjectName().length() > 0) {
            // The name is HTML-escaped because it is plain text.
            htmlBuffer.append("<h1>").append(TextUtils.htmlEncode(dataObject.getObjectName())).append("</h1>");
        }
        if (dataObject.getObjectDescription() != null && dataObject.getObjectDescription().length() > 0) {
            // The description is already HTML, so it is inserted unescaped.
            htmlBuffer.append("<p>").append(dataObject.getObjectDescription()).append("</p>");
        }
        return htmlBuffer.toString();
    }
}
