/*
 * Hosts a Bluetooth Low Energy manager inside an Android service and hands that manager to clients
 * as the binder. onCreate fetches the system BluetoothManager, and onBind passes it to
 * NovusLegacyBLEManager.getInstance, keeping the result in a static field. onStartCommand then
 * starts BLE through that field, so a bind must come before a start. onDestroy only logs the GATT
 * devices still connected, then drops the system manager.
 */
package telverio.com.telverio.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class BLEService extends Service {
    private final static String TAG = "BLE:";
    private BluetoothManager mBluetoothManager;
    /**
     * Static so getNovusBluetoothManager can reach it without a service instance; only onBind
     * assigns it.
     */
    private static NovusBluetoothManager mNovusBluetoothManager;




    /*************************  Override callback methods ******************************/

    @Override
    public void onCreate() {
        Log.d(TAG, "Creating BLE Service");
        mBluetoothManager = (BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "BLEService, onDestory called");
        if(mBluetoothManager != null)
        {
            try {
                // Any failure here is caught and logged, so shutdown still reaches the cleanup
                // below.
                List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                if(connectedDevices.size() > 0)
                {
                    for (BluetoothDevice device: connectedDevices) {
                        try {
                            Log.d(TAG, "*** Device already connected. " + device.getAddress());
                        }catch(Exception e)
                        {}
                    }
                }
            }catch(Exception e)
            {
                Log.d(TAG, "Error trying to get list of connected devices : " + e.toString());
            }
        }

        mBluetoothManager = null;
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "BLE Service.onStartCommand");
        super.onStartCommand(intent, flags, startId);

        // Needs onBind to have run first; otherwise this field is null and the call throws.
        mNovusBluetoothManager.initBLE();

        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Binding to NovusBluetoothManager");

        mNovusBluetoothManager = NovusLegacyBLEManager.getInstance(mBluetoothManager, this);
        // The manager itself is the IBinder that bound clients receive.
        return mNovusBluetoothManager;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        Log.d(TAG, "BLEService, onUnbind called");
        // Returning false means later binds do not trigger onRebind.
        return false;
    }



    /**
     * Returns null until some client has bound.
     */
    public static NovusBluetoothManager getNovusBluetoothManager()
    {
        return mNovusBluetoothManager;
    }

}
