package com.solberen.android.easyapp.modules.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;

import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.apiproxy.ApiProxyServer;

@RunWith(RobolectricTestRunner.class)
public class EAWebAndSettingsModulesTest {

    /** Requests the shipped app's module as its screen does and waits for the built widget. */
    private static EAWidget fetch(String moduleID, String moduleClassName) throws Exception {
        ApiProxyServer.startShared();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<EAWidget> received = new AtomicReference<>();
        new EANetworkingManager(activity).requestDataAsString(activity, EAUtils.createUrl(activity, "2674", moduleID),
                "com.solberen.android.easyapp.modules.models." + moduleClassName, received::set, false, true);
        for (int i = 0; i < 1000 && received.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return received.get();
    }

    @Test
    public void settingsItemCarriesBothAddressesAndKeepsThemThroughItsSavedState() throws Exception {
        EAWidget settings = fetch("50", "EASettingsModule");

        // EASettingsModuleFragment casts the first child and saves it as a Parcelable
        EASettingsItem item = (EASettingsItem) settings.getChildren().get(0);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        EASettingsItem restored = parcel.readParcelable(EASettingsItem.class.getClassLoader());
        parcel.recycle();

        assertEquals("support@localhost", restored.getEmailOne());
        assertEquals("developer@localhost", restored.getEmailTwo());
        assertEquals("5001", restored.getWidgetTraitID());
    }

    @Test
    public void specialsModuleGivesTheItemTheSpecialsScreenCastsAndItsUrlTemplate() throws Exception {
        EAWidget specials = fetch("21", "EASpecialsModule");

        assertTrue(specials.getChildren().get(0) instanceof EASpecialsModuleItem);
        assertEquals("This Week's Specials", ((EASpecialsModuleItem) specials.getChildren().get(0)).getObjectName());
        assertEquals("http://localhost:18089/web/pages/specials.html?app=%@&module=%@",
                specials.getWidget_type_config().get("EASpecialsBaseUrl"));
    }
}
