/*
 * Checks that the device has a Bluetooth adapter when the view is created. If it does, a
 * non-cancelable prompt appears, and both of its buttons lead to AdvertiseActivity. Allow asks the
 * system to turn Bluetooth on when it is off; the answer comes back through onActivityResult,
 * which also checks multi-advertisement support before moving on. Every forward path reads the
 * BLE_CHECK preference: on the first pass it records the step count, sets the splash and BLE_CHECK
 * flags and starts the next screen with the skip extra, and after that ChangeActivity starts it
 * plainly. A refused enable request ends the task after an alert.
 */
package telverio.com.telverio.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.utill.AlertDialogTelverio;
import telverio.com.telverio.utill.AlertDialogListener;
import telverio.com.telverio.utill.AppUtil;

public class CheckBLEFragment extends Fragment {


    /**
     * Request code passed to startActivityForResult for the system enable-Bluetooth screen;
     * onActivityResult ignores results that carry any other code.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Set in onCreateView from the system BluetoothManager; null means the device has no Bluetooth
     * adapter, which ensureBleFeaturesAvailable checks before anything else.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.activity_main, container, false);
        // The inflater's context is kept for the dialog, the preference calls and the intents
        // built later in click handlers and in onActivityResult.
        mContext = inflater.getContext();

        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Runs on every view creation, so the prompt appears again each time this view is rebuilt.
        ensureBleFeaturesAvailable();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * This call verifies if the ble features are enabled on the device
     */
    private void ensureBleFeaturesAvailable()
    {
        // Without an adapter only a toast is shown, with no dialog and no navigation, so the user
        // stays on this screen.
        if (mBluetoothAdapter == null) {
            AppUtil.showToast(getString(R.string.bluetoothNotSupported), getActivity());

        }
        else {
            final Dialog dialog = new Dialog(mContext);

            //setting custom layout to dialog
            dialog.setContentView(R.layout.dialog_demo);
            dialog.setCancelable(false);  // doesn't dismiss when touch outside.

            TextView tvInfo = dialog.findViewById(R.id.dialog_info);
            tvInfo.setText(getString(R.string.bluetoothNotEnabled));

            TextView tvDeny = dialog.findViewById(R.id.dialog_deny);
            TextView tvAllow = dialog.findViewById(R.id.dialog_allow);

            tvDeny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Deny still moves on to AdvertiseActivity. A false BLE_CHECK marks the first
                    // pass, and the flags written here send later passes to ChangeActivity, which
                    // starts the same screen without the skip extra.
                    if(!(TelverioPreferences.getInstance().getBooleanFromPrefs(mContext, "BLE_CHECK"))){
                        getActivity().finish();
                        AppUtil.getInstance().setStepCount(mContext);
                        TelverioPreferences.getInstance().putBooleanInPrefs(mContext,"splash",true);
                        TelverioPreferences.getInstance().putBooleanInPrefs(mContext,"BLE_CHECK",true);
                        Intent i = new Intent(mContext, AdvertiseActivity.class);
                        i.putExtra("skip", "splash");
                        startActivity(i);
                    }else{
                        ChangeActivity(mContext);
                    }
                }
            });
            tvAllow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // If Bluetooth is already on, navigation happens at once and the
                    // multi-advertisement check in onActivityResult is never reached; otherwise
                    // the outcome arrives there under REQUEST_ENABLE_BT.
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }else{
                        if(!(TelverioPreferences.getInstance().getBooleanFromPrefs(mContext, "BLE_CHECK"))){
                            getActivity().finish();
                            AppUtil.getInstance().setStepCount(mContext);
                            TelverioPreferences.getInstance().putBooleanInPrefs(mContext,"splash",true);
                            TelverioPreferences.getInstance().putBooleanInPrefs(mContext,"BLE_CHECK",true);
                            Intent i = new Intent(mContext, AdvertiseActivity.class);
                            i.putExtra("skip", "splash");
                            startActivity(i);
                        }else{
                            ChangeActivity(mContext);
                        }
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Finishes the hosting activity and starts AdvertiseActivity with no extras, and is used once
     * BLE_CHECK is already true. The parameter shadows the field but holds the same context at
     * every call shown.
     */
    private void ChangeActivity(Context mContext){
        getActivity().finish();
        Intent mIntent = new Intent(mContext, AdvertiseActivity.class);
        startActivity(mIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {


                // Even with Bluetooth on, a device that cannot run multiple BLE advertisements
                // gets an error alert and stays here instead of moving on.
                if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
                    AppUtil.getInstance().alertDialog(getString(R.string.bluetoothAdvertisingNotSupported), getActivity(), AlertDialogTelverio.dialog_type.error);
                }else {
                    if(!(TelverioPreferences.getInstance().getBooleanFromPrefs(mContext, "BLE_CHECK"))){
                        getActivity().finish();
                        AppUtil.getInstance().setStepCount(mContext);
                        TelverioPreferences.getInstance().putBooleanInPrefs(mContext, "splash", true);
                        TelverioPreferences.getInstance().putBooleanInPrefs(mContext, "BLE_CHECK", true);
                        Intent i = new Intent(mContext, AdvertiseActivity.class);
                        i.putExtra("skip", "splash");
                        startActivity(i);
                    }else{

                        ChangeActivity(mContext);
                    }

                }
            } else {

                // Any result other than RESULT_OK, such as the user declining, leads to a
                // non-cancelable alert whose OK button calls finishAndRemoveTask, closing the
                // activity and removing its task from recents.
                new AlertDialogTelverio.Builder(getActivity())
                        .setCancel(false)
                        .setDialogType(AlertDialogTelverio.dialog_type.error)
                        .setMessage(getString(R.string.bluetoothNotEnabled))
                        .setTitle(getActivity().getString(R.string.alert_msg))
                        .setOKBtnText(getActivity().getString(R.string.ok))
                        .OnOkClicked(new AlertDialogListener() {
                            @Override
                            public void OnClick() {
                                getActivity().finishAndRemoveTask();
                            }
                        }).show();
            }
        }
    }
}
