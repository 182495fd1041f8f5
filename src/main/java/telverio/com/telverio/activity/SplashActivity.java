/*
 * Splash screen that, as task root, prepares the app databases and then, after one second, routes
 * by Bluetooth state. When Bluetooth is present but off it shows CheckBLEFragment. Otherwise it
 * opens AdvertiseActivity only if the adapter supports multiple advertisement, offloaded filtering
 * and offloaded scan batching, and shows an error dialog if not.
 */
package telverio.com.telverio.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import telverio.com.telverio.R;
import telverio.com.telverio.database.DatabaseHelper;
import telverio.com.telverio.fragment.CheckBLEFragment;
import telverio.com.telverio.model.Database.BNSDatabaseController;
import telverio.com.telverio.utill.AlertDialogTelverio;
import telverio.com.telverio.utill.AppUtil;

public class SplashActivity extends BaseActivity {

    private Context mContext;

    private BluetoothAdapter mBluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Another instance of the root activity is already in this task, so just finish.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        mContext = this;
        setContentView(R.layout.activity_splash);

        // The adapter is null when the device has none; that case falls through to
        // isBluetoothSupported and the error dialog.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // Database setup runs synchronously on the main thread before the delayed routing is
        // scheduled.
        BNSDatabaseController.createDBInstance();
        BNSDatabaseController.initDatabase();
        DatabaseHelper.createInstance(this);
        BNSDatabaseController.setupDatabase();
        BNSDatabaseController.loadAllEPGParams();

        // The Handler posts to this thread's looper, so the check runs on the UI thread after 1000
        // ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Back within the first second finished this screen; then it opens nothing.
                if (isFinishing()) return;
                if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
                    AppUtil.getInstance().replaceFragment(new CheckBLEFragment(), getSupportFragmentManager(), R.id.fragment_container, false);
                }
                else {
                    if(!isBluetoothSupported()){
                        AppUtil.getInstance().alertDialog(getString(R.string.bluetoothAdvertisingNotSupported), SplashActivity.this, AlertDialogTelverio.dialog_type.error);
                    }else {
                        // The splash finishes before AdvertiseActivity starts, so Back from there
                        // does not return here.
                        finish();
                        Intent intent = new Intent(mContext, AdvertiseActivity.class);
                        startActivity(intent);
                    }
                }


            }

        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // With more than one back-stack entry the top fragment is popped; with one or none the
        // activity closes.
        if(getSupportFragmentManager().getBackStackEntryCount() > 1){
            getSupportFragmentManager().popBackStack();
        }else {
            finish();
        }
    }

    /**
     * Returns true only when an adapter exists and all three features are reported. Any missing
     * feature returns false.
     */
    private boolean isBluetoothSupported() {
        if (mBluetoothAdapter != null) {
            if(!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
                return false;
            }

            if(!mBluetoothAdapter.isOffloadedFilteringSupported()) {
                return false;
            }

            if(!mBluetoothAdapter.isOffloadedScanBatchingSupported()) {
                return false;
            }

            return true;
        }
        return false;
    }

}
