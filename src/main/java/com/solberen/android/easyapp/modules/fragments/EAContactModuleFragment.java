package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.menuitems.EADirectionsMenuItem;
import com.solberen.android.easyapp.base.menuitems.MapMenuItem;
import com.solberen.android.easyapp.base.menuitems.ShareMenuItem;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAContactItem;

import java.util.ArrayList;

/**
 * This class extends the EASingleSectionListViewFragment and handles displaying detail for the Contact module.
 */
public class EAContactModuleFragment extends EASingleSectionListViewFragment
        implements
            MapMenuItem.MapMenuClickListener.MapMenuItemOnMenuItemClickHandler,
            ShareMenuItem.ShareMenuClickListener.ShareMenuItemOnMenuItemClickHandler,
        EADirectionsMenuItem.DirectionsMenuClickListener.DirectionsMenuItemOnMenuItemClickHandler {
    /**
     * Both share and directions listeners receive this fragment twice, once as the fragment and
     * once as the handler that supplies the subject, text and coordinates.
     */
    private ShareMenuItem.ShareMenuClickListener shareMenuClickListener =
            new ShareMenuItem.ShareMenuClickListener(this, this);
    private EADirectionsMenuItem.DirectionsMenuClickListener directionsMenuClickListener  =
            new EADirectionsMenuItem.DirectionsMenuClickListener(this, this);
    /**
     * The map listener is given the map view fragment class to open, so the map shown on click is
     * decided here rather than by the menu item.
     */
    MapMenuItem.MapMenuClickListener mapMenuClickListener= new MapMenuItem.MapMenuClickListener(this, EAContactModuleMapViewFragment.class, this);

    /**
     * Should be called when the activity is created.  Enables the options menu for this fragment.
     * @param savedInstanceState If the fragment is being reloaded from a previous save state, this is that state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu flag is set before the parent's onCreate runs, so any menu setup the
        // parent does there already sees it enabled.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Should be called before the activity is destroyed.  Saves fragment state.
     * @param outState The bundle in which the fragment's state will be saved for later retrieval.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Should be called when the options menu for the fragment is being created.  Defines which menu items will be
     * displayed with the options menu.
     * @param menu The menu for the options menu that will be displayed on the module list items fragment.
     * @param color The color that's present behind the menu items when the options menu is displayed.
     */
    @Override
    public void addOptionsMenuItems(Menu menu, int color){
        super.addOptionsMenuItems(menu,color);
        // With no list data yet, no module-specific menu items are added; only the parent's items
        // appear.
        if(mListData != null) {
            // Several items get a single map entry; a single item gets share and directions
            // instead, because those handlers read only the first list entry.
            if (mListData.size() > 1) {
                new MapMenuItem(color,getActivity(),mapMenuClickListener,menu);
            } else {
                new ShareMenuItem(color,getActivity(),shareMenuClickListener, menu);
                new EADirectionsMenuItem(color,getActivity(),directionsMenuClickListener,menu);
            }
        }
    }


    /**
     * This method is called to convert an EAContactItem into HTML format text.
     * @param dataObject the EAContactItem to be converted to HTML
     * @return a String, in HTML format, to display the data in the given EAContactItem.
     */
    @Override
    public String toHTML(EAObject dataObject){
        //This fragment only shows info for Contact module data objects.
        EAContactItem contactItem = (EAContactItem)dataObject;
        StringBuffer htmlBuffer = new StringBuffer();

        // Text fields are HTML-escaped so characters such as angle brackets or quotes in the data
        // cannot break the markup or the quoted attribute values.
        htmlBuffer.append("<h1>").append(htmlEscape(contactItem.getObjectName())).append("</h1>");
        // The address is appended without escaping because the item already returns it as HTML.
        htmlBuffer.append("<div class='locationAddress'><p>").append(contactItem.getHTMLFormattedAddress()).append("</p></div>");

        // Each optional block is skipped when its value is null or empty, so no empty labels are
        // rendered.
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
        // Null passes through as null, which StringBuffer.append writes as the text "null"; the
        // callers only pass null for the name and the image check already excludes it.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * This method is called to determine the email subject for the email share option.  The email subject is used
     * if the user selects to share the information from this contact module via email.
     * @return String containing the email share subject.
     */
    @Override
    public String getSubjectEmail(){
        // Assumes at least one list item; this is reached only from share, which the menu offers
        // only when the list has a single entry.
        return mListData.get(0).getObjectName();
    }

    /**
     * This method is called to determine the email share text.  The email share text is used when sharing the information
     * from this contact module via text.
     * @return String containing the email share text.
     */
    @Override
    public String getSubjectText(){
        return ((EAContactItem) mListData.get(0)).shareFormat();
    }

    /**
     * This method is called by the directions menu item to determine the current latitude.
     * @return String containing the  current latitude.
     */
    @Override
    public String getLatitude(){
        // The double is turned into its decimal text, for example 40.5 becomes "40.5".
        return String.valueOf(((EAContactItem)(mListData.get(0))).getLatitude());
    }

    /**
     * This method is called by the directions menu item to determine the current longitude.
     * @return String containing the current longitude.
     */
    @Override
    public String getLongitude(){
        return String.valueOf(((EAContactItem)(mListData.get(0))).getLongitude());
    }

    /**
     * This method is used by the map item to determine the current marker objects.
     * These marker objects represent the EAContactItems in the module.
     * @return ArrayList of EAObjects containing the EAContactItems in the module.
     */
    @Override
    public ArrayList<? extends EAObject> getMapMarkerObjects() {
        // All items in the current tree are returned as markers, whether or not they have
        // coordinates.
        return getCurrentTraitTree();
    }
}
