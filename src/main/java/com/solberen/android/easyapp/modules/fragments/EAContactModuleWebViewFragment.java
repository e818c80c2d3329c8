package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.menuitems.EADirectionsMenuItem;
import com.solberen.android.easyapp.base.menuitems.ShareMenuItem;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAContactItem;

/**
 * This class extends EAChildWebViewFragment and handles displaying the details for the Contact module.
 */
public class EAContactModuleWebViewFragment extends EAChildWebViewFragment
                   implements ShareMenuItem.ShareMenuClickListener.ShareMenuItemOnMenuItemClickHandler,
                   EADirectionsMenuItem.DirectionsMenuClickListener.DirectionsMenuItemOnMenuItemClickHandler {
    /**
     * Both listeners receive this fragment twice, as the fragment and as the handler that supplies
     * the share and directions data.
     */
    private ShareMenuItem.ShareMenuClickListener shareMenuClickListener =
            new ShareMenuItem.ShareMenuClickListener(this, this);

    private EADirectionsMenuItem.DirectionsMenuClickListener directionsMenuClickListener  =
            new EADirectionsMenuItem.DirectionsMenuClickListener(this, this);

    /**
     * This method is called when the activity is created.  Used to initialize fragment data.
     * @param savedInstanceState If the fragment is being recreated from a previous save state, this is the state data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * This method is called before the activity is destroyed.  Used to save fragment data states so they can be
     * reloaded at a later time.
     * @param outState Use this to store data needed for later retrieval.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * When this method is called, the given EAObject (dataObject) will be converted to HTML format.
     * @param dataObject The EAObject to convert to HTML.
     * @return The given EAObject that has been formatted as HTML.
     */
    @Override
    public String toHTML(EAObject dataObject){
        //This fragment only shows info for Contact module data objects.
        EAContactItem contactItem = (EAContactItem)dataObject;
        StringBuffer htmlBuffer = new StringBuffer();

        // Text fields are HTML-escaped so characters in the data cannot break the markup or the
        // quoted attributes.
        htmlBuffer.append("<h1>").append(htmlEscape(contactItem.getObjectName())).append("</h1>");
        // The address is already HTML from the item and is appended without escaping.
        htmlBuffer.append("<div class='locationAddress'><p>").append(contactItem.getHTMLFormattedAddress()).append("</p></div>");

        if (contactItem.getPhone()!= null && contactItem.getPhone().length() != 0 ) {
            htmlBuffer.append("<div class='locationPhone'><p><b>Phone:</b> <a href='tel: ").append(htmlEscape(contactItem.getPhone())).append("'>").append(htmlEscape(contactItem.getPhone())).append("</a></p></div>");
        }
        if (contactItem.getFax() != null && contactItem.getFax().length() != 0 ) {
            htmlBuffer.append("<div class='locationFax'><p><b>Fax:</b> ").append(htmlEscape(contactItem.getFax())).append("</p></div>");
        }
        if (contactItem.getHours() != null && contactItem.getHours().length() != 0 ) {
            htmlBuffer.append("<div class='locationHours'><p><b>Hours:</b> ").append(htmlEscape(contactItem.getHours())).append("</p></div>");
        }
        if (contactItem.getEmail() != null && contactItem.getEmail().length() != 0 ) {
            htmlBuffer.append("<div class='locationEmail'><p><b>Email:</b> <a href='mailto: ").append(htmlEscape(contactItem.getEmail())).append("'>").append(htmlEscape(contactItem.getEmail())).append("</a></p></div>");
        }
        if (contactItem.getEmail2() != null && contactItem.getEmail2().length() != 0 ) {
            htmlBuffer.append("<div class='locationEmail'><p><b>Other Email:</b> <a href='mailto: ").append(htmlEscape(contactItem.getEmail2())).append("'>").append(htmlEscape(contactItem.getEmail2())).append("</a></p></div>");
        }
        if (contactItem.getWebsite() != null && contactItem.getWebsite().length() != 0 ) {
            // HTTP must be present for the link to open the correct website.
            String url = contactItem.getWebsite();
            if (!url.startsWith("http")) {
                url = "http://" + contactItem.getWebsite();
            }
            htmlBuffer.append("<div class='locationWeb'><p><a href='").append(htmlEscape(url)).append("'>View Website</a></p></div>");
        }
        if (contactItem.getImageURL() != null && contactItem.getImageURL().length() != 0 ) {
            htmlBuffer.append("<p><img src='").append(htmlEscape(contactItem.getImageURL())).append("' width='260px'/></p>");
        }

        return htmlBuffer.toString();
    }

    private static String htmlEscape(String text) {
        // Null passes through; the callers guard every field except the name.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     *  The addOptionsMenuItems is called to build up the options menu when it is clicked from the app.
     * @param menu The option menu for this fragment
     * @param color The color to be used to render icon images
     */
    @Override
    public void addOptionsMenuItems(Menu menu, int color) {
        super.addOptionsMenuItems(menu,color);
        // Share and directions are always added here, because this view always shows exactly one
        // item in mWebViewData.
        new ShareMenuItem(color, getActivity(),shareMenuClickListener, menu);
        new EADirectionsMenuItem(color, getActivity(),directionsMenuClickListener, menu);
    }

    /**
     * Gets the subject to be used for the e-mail version of the share menu option
     * @return the subject, a String object
     */
    @Override
    public String getSubjectEmail(){
        // mWebViewData must be set before the share menu is used; the email subject is the item's
        // name.
        return mWebViewData.getObjectName();
    }

    /**
     * Gets the subject to be used for the text version of the share menu option
     * @return the subject, a String object
     */
    @Override
    public String getSubjectText() {
        return ((EAContactItem) mWebViewData).shareFormat();
    }

    /**
     * Gets the latitude associated with the currently selected Contact module item
     * @return the Latitude as a String object
     */
    @Override
    public String getLatitude() {
        // The coordinate double becomes decimal text, for example -73.25 becomes "-73.25".
        return String.valueOf(((EAContactItem)mWebViewData).getLatitude());
    }

    /**
     * Gets the longitude associated with the currently selected Contact module item
     * @return the Longitude as a String object
     */
    @Override
    public String getLongitude() {
        return String.valueOf(((EAContactItem)mWebViewData).getLongitude());
    }

}
