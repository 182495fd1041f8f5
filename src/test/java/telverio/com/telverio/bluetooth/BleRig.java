package telverio.com.telverio.bluetooth;

import com.telverio.standin.EpgUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.fragment.AppStarter;

/**
 * Test support for the Bluetooth job tests: records the app's events and starts BLEService alone
 * as AdvertiseActivity does (bind, then start); clearing statics and letting time pass (the app's
 * Handlers and its java.util.Timers together) are AppStarter's.
 */
public class BleRig {
    public static final List<MessageEvent> events = Collections.synchronizedList(new ArrayList<>());

    public static void reset() throws Exception {
        AppStarter.resetStatics();
        AppStarter.preparePhone();
        events.clear();
        EventBus.getDefault().register(new BleRig());
    }

    @Subscribe
    public void record(MessageEvent event) {
        events.add(event);
    }

    /** BLEService bound and started as the app does it, up to the end of its Bluetooth start. */
    public static NovusLegacyBLEManager startService() {
        Robolectric.buildService(BLEService.class).create().bind().startCommand(0, 1);
        AppStarter.until(() -> manager().isBluetoothInitCompleted(), 5000);
        AppStarter.pass(300);
        return manager();
    }

    public static NovusLegacyBLEManager manager() {
        return (NovusLegacyBLEManager) BLEService.getNovusBluetoothManager();
    }

    /** A lower unit on this leg that pairs with the app, once connection processing is done. */
    public static EpgUnit pairedUnit(boolean left) {
        EpgUnit unit = new EpgUnit(left, false, left ? "00:11:22:33:44:01" : "00:11:22:33:44:02");
        unit.connect();
        AppStarter.until(() -> unit.indications.size() > 0, 3000);
        AppStarter.pass(200);
        return unit;
    }

    public static MessageEvent event(String id) {
        synchronized (events) {
            for (MessageEvent e : events) {
                if (e.eventID.equals(id)) {
                    return e;
                }
            }
        }
        return null;
    }

    public static int count(String id) {
        synchronized (events) {
            return (int) events.stream().filter(e -> e.eventID.equals(id)).count();
        }
    }
}
