/*
 * Reads module widgets from compact single-quoted JSON through Jackson, then checks the typed
 * children they hold and that those children survive a round trip through an Android Parcel. read
 * does the binding, trait assembles the nested trait JSON that read consumes, and locations builds
 * a three-level tree for the parcel test. Robolectric supplies Parcel and the other Android
 * classes on the JVM.
 */
package com.solberen.android.easyapp.modules.models;

import static org.junit.Assert.assertEquals;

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

    /**
     * Unknown JSON properties are ignored, and updateData runs before the widget is returned, so
     * each test sees the widget after that step rather than just as Jackson bound it.
     */
    private static <T extends EAWidget> T read(Class<T> modelClass, String json) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        T widget = mapper.readValue(json.replace('\'', '"'), modelClass);
        widget.updateData();
        return widget;
    }

    /** A trait with the attributes given as name, value, name, value... */
    private static String trait(String widgetTraitID, String traits, String... attributes) {
        // Values go in unescaped, so none may contain a quote, and attributes must come in pairs,
        // since an odd count reads past the array's end; trait("2", "", "Name", "Markets") gives
        // {'widgetTraitID':'2','attributes':[{'attributeName':'Name','attributeValue':'Markets'}],'traits':[]}.
        StringBuilder json = new StringBuilder("{'widgetTraitID':'" + widgetTraitID + "','attributes':[");
        for (int i = 0; i < attributes.length; i += 2) {
            json.append(i > 0 ? "," : "").append("{'attributeName':'").append(attributes[i])
                    .append("','attributeValue':'").append(attributes[i + 1]).append("'}");
        }
        return json.append("],'traits':[").append(traits).append("]}").toString();
    }

    @Test
    public void contactItemsEscapeTheAddressAndLeaveOutWhatTheyLack() throws Exception {
        // The doubled backslash puts a backslash and n into the JSON, which Jackson reads as a
        // newline; the HTML form turns it into a br tag and escapes the ampersand, while the share
        // form keeps both and puts the name first.
        EAContactModule module = read(EAContactModule.class, "{'widgetID':'26','traits':["
                + trait("1", "", "Name", "Studio", "Address", "1 Harbor St\\nA & B Building", "Latitude", "n/a") + "]}");

        EAContactItem contact = (EAContactItem) module.getChildren().get(0);
        assertEquals("1 Harbor St<br/>A &amp; B Building", contact.getHTMLFormattedAddress());
        assertEquals("Studio\n1 Harbor St\nA & B Building", contact.shareFormat());
        // an unreadable coordinate is 0, i.e. no position
        assertEquals("0.0", String.valueOf(contact.getLatitude()));
    }

    private static EALocationFinderModule locations() throws Exception {
        String item = trait("111", "", "Name", "Pearl", "Latitude", "45.5", "Longitude", "-122.6");
        // Trait 1 holds group 11, which holds item 111; trait 2 is a second top-level category
        // with no children.
        String category = trait("1", trait("11", item, "Name", "Oregon"), "Name", "Stores");
        return read(EALocationFinderModule.class, "{'widgetID':'3','traits':[" + category + ","
                + trait("2", "", "Name", "Markets") + "]}");
    }

    @Test
    public void aParcelledTreeKeepsEachLevelsClassAndFields() throws Exception {
        EALocationFinderCategory category = (EALocationFinderCategory) locations().getChildren().get(0);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(category, 0);
        // Rewinds so the read starts at what writeParcelable just wrote.
        parcel.setDataPosition(0);
        EAObject restored = parcel.readParcelable(EAObject.class.getClassLoader());
        parcel.recycle();

        // The class is checked at each level because a node restored as a plain EAObject would
        // make the cast below throw.
        assertEquals(EALocationFinderCategory.class, restored.getClass());
        EAObject group = restored.getChildren().get(0);
        assertEquals(EALocationFinderGroup.class, group.getClass());
        EALocationFinderItem item = (EALocationFinderItem) group.getChildren().get(0);
        assertEquals("Pearl", item.getObjectName());
        // A delta of 0 demands the exact double back.
        assertEquals(45.5, item.getLatitude(), 0);
        assertEquals(-122.6, item.getLongitude(), 0);
    }

    @Test
    public void aParcelledSettingsItemKeepsBothAddresses() throws Exception {
        EASettingsModule module = read(EASettingsModule.class, "{'widgetID':'500','traits':["
                + trait("5001", "", "Name", "Settings", "Email One", "support@localhost", "Email Two", "developer@localhost") + "]}");

        // EASettingsModuleFragment casts the first child and saves it as a Parcelable
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable((EASettingsItem) module.getChildren().get(0), 0);
        parcel.setDataPosition(0);
        EASettingsItem restored = parcel.readParcelable(EASettingsItem.class.getClassLoader());
        parcel.recycle();

        assertEquals("support@localhost", restored.getEmailOne());
        assertEquals("developer@localhost", restored.getEmailTwo());
        assertEquals("5001", restored.getWidgetTraitID());
    }
}
