/*
 * Starts the services, a test platform client and a cabinet of one answering board with one cell,
 * then waits for the 1002 report on the update topic and checks its coordinates.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import net.zenretia.communication.out.CabinetTransaction;
import net.zenretia.communication.testing.CabinetEvents;
import net.zenretia.communication.testing.Platform;
import net.zenretia.communication.testing.Rig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The location report. A class of its own: AMap gives one fix a process, to the first
 * LocationHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {

    @After
    public void tearDown() throws Exception {
        Rig.reset();
    }

    @Test
    public void theFirstFixIsReportedAs1002() throws Exception {
        Rig.startServices();
        Platform platform = new Platform();
        String update = "/" + Rig.PRODUCT_KEY + "/" + CabinetTransaction.getDeviceName() + "/update";
        Rig.startCabinet("1", 1, 8, new CabinetEvents());
        JsonObject location = platform.await("the location", update, Platform.report("1002"));
        // A delta of 0.0 makes both comparisons exact, so the reported fix must be exactly zero
        // longitude and latitude.
        assertEquals(0.0, location.get("Longitude").getAsDouble(), 0.0);
        assertEquals(0.0, location.get("Latitude").getAsDouble(), 0.0);
        platform.close();
    }
}
