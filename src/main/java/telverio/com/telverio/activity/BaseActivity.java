/*
 * Registers each activity with the default EventBus in onCreate and unregisters it in onDestroy,
 * so main-thread events reach it from creation to destruction, including while it is stopped.
 */
package telverio.com.telverio.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import telverio.com.telverio.eventBus.MessageEvent;

/**
 * Base of the app's activities. Each activity is on the EventBus for its whole life, so
 * AdvertiseActivity keeps relaying BLE events into BNSBodyData while another screen covers it.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check lets a subclass register itself first without EventBus throwing for a second
        // registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            // EventBus rejects a class with no @Subscribe method, which the empty onMessageEvent
            // below provides.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no event arrives during teardown.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Activities that react to events override this; the base ignores them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
    }
}
