/*
 * Tests how the virtual app reads its JSON configuration: which modules become bundles and in what
 * order, and how a setting is looked up from a view-controller block down to the app's look. It
 * also covers how colour strings become colours and how a store module gets an extra Shop tab.
 * CONFIG mixes flags and orders given as strings with real booleans and numbers, and includes a
 * module class with no fragment and a disabled module, so the tests check both what is kept and
 * what is dropped.
 */
package com.solberen.android.easyapp.base.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EAVirtualAppTest {

    /**
     * The converter module gives its enabled flag and order as strings, and has both its own
     * view-controller block and a colours block, which the fallback test below relies on.
     */
    private static final String CONFIG = "{\"app\":{\"EAAppID\":\"7\",\"EAAppName\":\"Test App\","
            + "\"look\":{\"EANavigationBarTintColor\":\"112233\",\"EATableCellTextColor\":\"44556680\"}},"
            + "\"modules\":["
            + "{\"EAModuleClassName\":\"EAMissingModule\",\"EAModuleEnabled\":true,\"EAModuleID\":\"9\",\"EAModuleOrder\":1,\"EAModuleTitle\":\"Gone\"},"
            + "{\"EAModuleClassName\":\"EALbKiloConverterModule\",\"EAModuleEnabled\":\"true\",\"EAModuleID\":\"20\",\"EAModuleOrder\":\"3\",\"EAModuleTitle\":\"Converter\",\"EAModuleNetworkCacheEnabled\":false,"
            + "\"EALbKiloConverterModuleViewController\":{\"EANavigationBarTintColor\":\"FF0000\"},\"colours\":{\"EATableCellTextColor\":\"00FF00\"}},"
            + "{\"EAModuleClassName\":\"EAContactModule\",\"EAModuleEnabled\":true,\"EAModuleID\":\"2\",\"EAModuleOrder\":2,\"EAModuleTitle\":\"Contact\"},"
            + "{\"EAModuleClassName\":\"EAMessagesModule\",\"EAModuleEnabled\":false,\"EAModuleID\":\"4\",\"EAModuleOrder\":4,\"EAModuleTitle\":\"Off\"}"
            + "]}";

    @Test
    public void hidesModulesWithoutFragmentAndAddsSettingsLast() {
        EAVirtualApp app = new EAVirtualApp(CONFIG);

        assertEquals("7", app.getVirtualAppID());
        // The file path comes from the app ID: "7" gives apps/7/.
        assertEquals("apps/7/", app.getFilepath());
        ArrayList<Bundle> bundles = app.getBundleArray();
        // The settings module is appended after the configured ones, so it is read from the last
        // position.
        Bundle settings = bundles.get(bundles.size() - 1);
        assertEquals("EASettingsModule", settings.getString("moduleClassName"));
        assertEquals("EASettingsModule509999", settings.getString("moduleIdentifier"));
        for (Bundle bundle : bundles) {
            assertNotEquals("EAMissingModule", bundle.getString("moduleClassName"));
            assertNotEquals("EAMessagesModule", bundle.getString("moduleClassName"));
        }
    }

    @Test
    public void sortsBundlesByModuleOrder() {
        ArrayList<Bundle> bundles = new ArrayList<>();
        for (String order : new String[]{"12", "3", "9999", "1"}) {
            Bundle bundle = new Bundle();
            bundle.putString("EAModuleOrder", order);
            bundles.add(bundle);
        }
        ArrayList<String> sorted = new ArrayList<>();
        for (Bundle bundle : EAVirtualApp.sortModulesBySortOrder(bundles)) {
            sorted.add(bundle.getString("EAModuleOrder"));
        }
        // The comparison is numeric: compared as strings, "12" would come before "3".
        assertEquals(Arrays.asList("1", "3", "12", "9999"), sorted);
    }

    @Test
    public void settingsFallFromViewControllerToModuleToApp() {
        EAVirtualApp app = new EAVirtualApp(CONFIG);
        // The module key here is the class name followed by the module's ID and order, 20 and 3 in
        // CONFIG, just as EAContactModule22 is ID 2 with order 2.
        String converter = "EALbKiloConverterModule203";

        // The converter's view-controller block gives the tint FF0000 over the app's 112233; it
        // has no text colour, so the module's colours block answers 00FF00 on the next line.
        assertEquals("FF0000", app.getModuleAppSetting("EALbKiloConverterModuleViewController", converter, "EANavigationBarTintColor"));
        assertEquals("00FF00", app.getModuleAppSetting("EALbKiloConverterModuleViewController", converter, "EATableCellTextColor"));
        // The contact module sets nothing, so the app's look answers; a key found at no level
        // gives null.
        assertEquals("112233", app.getModuleAppSetting(null, "EAContactModule22", "EANavigationBarTintColor"));
        assertNull(app.getModuleAppSetting(null, null, "EANoSuchSetting"));
    }

    @Test
    public void coloursMoveAlphaToTheFront() {
        assertEquals(Color.rgb(0x11, 0x22, 0x33), EAVirtualApp.getColorFromAppSetting("112233"));
        // Eight digits are read as RRGGBBAA with the trailing alpha moved to the front: 44556680
        // becomes alpha 0x80 over 0x44, 0x55, 0x66; six digits give an opaque colour.
        assertEquals(Color.argb(0x80, 0x44, 0x55, 0x66), EAVirtualApp.getColorFromAppSetting("44556680"));
        // Text that does not parse and null both fall back to black instead of throwing.
        assertEquals(Color.BLACK, EAVirtualApp.getColorFromAppSetting("nonsense"));
        assertEquals(Color.BLACK, EAVirtualApp.getColorFromAppSetting(null));
    }

    @Test
    public void theShopTabCopiesTheStoreModuleAndFollowsIt() {
        // a disabled module before the store: the store is the first bundle, the Shop tab its copy
        EAVirtualApp app = new EAVirtualApp("{\"app\":{\"EAAppID\":\"7\",\"EAAppName\":\"Test App\"},\"modules\":["
                + "{\"EAModuleClassName\":\"EAMessagesModule\",\"EAModuleEnabled\":false,\"EAModuleID\":\"4\",\"EAModuleOrder\":1,\"EAModuleTitle\":\"Off\"},"
                + "{\"EAModuleClassName\":\"EABigcommerceStoreModule\",\"EAModuleEnabled\":true,\"EAModuleID\":\"63\",\"EAModuleOrder\":5,\"EAModuleTitle\":\"Store\"},"
                + "{\"EAModuleClassName\":\"EAContactModule\",\"EAModuleEnabled\":true,\"EAModuleID\":\"2\",\"EAModuleOrder\":6,\"EAModuleTitle\":\"Contact\"},"
                + "{\"EAModuleClassName\":\"EAStoreHomepageModule\",\"EAModuleEnabled\":true,\"EAModuleID\":\"60\",\"EAModuleOrder\":7,\"EAModuleTitle\":\"Home\"}"
                + "]}");

        ArrayList<Bundle> bundles = app.getBundleArray();
        assertEquals("Store", bundles.get(0).getString("moduleTitle"));
        // The Shop entry directly follows the store and carries its ID and class name, so it opens
        // the same store under another title.
        assertEquals("Shop", bundles.get(1).getString("moduleTitle"));
        assertEquals("63", bundles.get(1).getString("moduleID"));
        assertEquals("EABigcommerceStoreModule", bundles.get(1).getString("moduleClassName"));
    }
}
