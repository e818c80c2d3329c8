package com.solberen.android.easyapp.modules.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The module models build their typed children from the widget JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class EAModuleModelsTest {

    private static <T extends EAWidget> T read(Class<T> modelClass, String json) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        T widget = mapper.readValue(json.replace('\'', '"'), modelClass);
        widget.updateData();
        return widget;
    }

    /** A trait with the attributes given as name, value, name, value... */
    private static String trait(String widgetTraitID, String traits, String... attributes) {
        StringBuilder json = new StringBuilder("{'widgetTraitID':'" + widgetTraitID + "','attributes':[");
        for (int i = 0; i < attributes.length; i += 2) {
            json.append(i > 0 ? "," : "").append("{'attributeName':'").append(attributes[i])
                    .append("','attributeValue':'").append(attributes[i + 1]).append("'}");
        }
        return json.append("],'traits':[").append(traits).append("]}").toString();
    }

    @Test
    public void contactItemsReadTheirAttributes() throws Exception {
        EAContactModule module = read(EAContactModule.class, "{'widgetID':'26','traits':["
                + trait("1", "", "Name", "Studio", "Address", "1 Harbor St\\nA & B Building",
                        "Phone", "555-0142", "Fax", "555-0143", "Hours", "9-5", "Email", "a@example.com",
                        "Email 2", "b@example.com", "Website", "www.example.com",
                        "Image URL", "http://localhost/i.png", "Latitude", "45.52", "Longitude", "-122.67")
                + "," + trait("2", "", "Name", "Phone line", "Latitude", "n/a") + "]}");

        EAContactItem contact = (EAContactItem) module.getChildren().get(0);
        assertEquals("Studio", contact.getObjectName());
        assertEquals("1 Harbor St<br/>A &amp; B Building", contact.getHTMLFormattedAddress());
        assertEquals("555-0142", contact.getPhone());
        assertEquals("555-0143", contact.getFax());
        assertEquals("9-5", contact.getHours());
        assertEquals("a@example.com", contact.getEmail());
        assertEquals("b@example.com", contact.getEmail2());
        assertEquals("www.example.com", contact.getWebsite());
        assertEquals("http://localhost/i.png", contact.getImageURL());
        assertEquals(45.52, contact.getLatitude(), 0);
        assertEquals(-122.67, contact.getLongitude(), 0);
        assertEquals("Studio\n1 Harbor St\nA & B Building\nPhone: 555-0142\nFax: 555-0143\nHours: 9-5\n"
                + "Email: a@example.com\nOther Email: b@example.com\nwww.example.com", contact.shareFormat());

        // what a contact lacks is left out; an unreadable coordinate is 0, i.e. no position
        EAContactItem phoneOnly = (EAContactItem) module.getChildren().get(1);
        assertEquals("", phoneOnly.getHTMLFormattedAddress());
        assertEquals("Phone line", phoneOnly.shareFormat());
        assertEquals("0.0", String.valueOf(phoneOnly.getLatitude()));
    }

    private static EALocationFinderModule locations() throws Exception {
        String item = trait("111", "", "Name", "Pearl", "Latitude", "45.5", "Longitude", "-122.6");
        String category = trait("1", trait("11", item, "Name", "Oregon"), "Name", "Stores");
        return read(EALocationFinderModule.class, "{'widgetID':'3','traits':[" + category + ","
                + trait("2", "", "Name", "Markets") + "]}");
    }

    @Test
    public void locationFinderTraitsBecomeCategoriesOfGroupsOfItems() throws Exception {
        EALocationFinderModule module = locations();

        assertEquals(2, module.getChildren().size());
        EALocationFinderCategory category = (EALocationFinderCategory) module.getChildren().get(0);
        EALocationFinderGroup group = (EALocationFinderGroup) category.getChildren().get(0);
        EALocationFinderItem item = (EALocationFinderItem) group.getChildren().get(0);
        assertEquals("Oregon", group.getObjectName());
        assertEquals("Pearl", item.getObjectName());
        assertEquals("111", item.getWidgetTraitID());
        assertEquals("3", item.getWidgetID());
        assertEquals(-122.6, item.getLongitude(), 0);
        assertTrue(item.getChildren().isEmpty());
        assertTrue(((EAObject) module.getChildren().get(1)).getChildren().isEmpty());
    }

    @Test
    public void aParcelledTreeKeepsEachLevelsClassAndFields() throws Exception {
        EALocationFinderCategory category = (EALocationFinderCategory) locations().getChildren().get(0);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(category, 0);
        parcel.setDataPosition(0);
        EAObject restored = parcel.readParcelable(EAObject.class.getClassLoader());
        parcel.recycle();

        assertEquals(EALocationFinderCategory.class, restored.getClass());
        EAObject group = restored.getChildren().get(0);
        assertEquals(EALocationFinderGroup.class, group.getClass());
        EALocationFinderItem item = (EALocationFinderItem) group.getChildren().get(0);
        assertEquals("Pearl", item.getObjectName());
        assertEquals(45.5, item.getLatitude(), 0);
        assertEquals(-122.6, item.getLongitude(), 0);
    }
}
