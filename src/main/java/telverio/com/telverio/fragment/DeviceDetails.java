/*
 * Builds a version list for the connected hardware from the shared BNSBodyData singleton, which is
 * read once while the view is created. All six rows start hidden, and each is shown and filled
 * only when its unit reports present. There are four position-based units (upper and lower, left
 * and right) with application, soft-device and connectivity versions, and two leg units with
 * application and software versions. A running count of shown rows picks alternating background
 * colors, and the hosting AdvertiseActivity's bottom bar is hidden on create, on resume and on
 * visibility changes.
 */
package telverio.com.telverio.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BNSEpgData;
import telverio.com.telverio.model.Enums;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This fragment holds the details of the devices that are connected
 *
 */
public class DeviceDetails extends BaseFragment {

    ImageView leftArrowImage;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before the view exists, so the override below finds getView() null and only records
        // the hint without touching the bottom bar.
        setUserVisibleHint(false);
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.device_details, container, false);

        if (getActivity() instanceof AdvertiseActivity) {
            ((AdvertiseActivity) getActivity()).inVisibleBottomBar();
        }

        getViews(view);

        return view;
    }

    /**
     * This call defines all the views
     * param -> view The root view within which the views are defined
     */
    private void getViews(View view) {
        leftArrowImage = view.findViewById(R.id.left_view);
        leftArrowImage.setVisibility(View.VISIBLE);
        leftArrowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast assumes the host is AdvertiseActivity; going back leaves the bottom bar
                // as it is.
                AdvertiseActivity mAdvertiseActivity = (AdvertiseActivity) getActivity();
                mAdvertiseActivity.onBackPressed();
            }
        });
        ((TextView) view.findViewById(R.id.header)).setText(getString(R.string.device_details).toUpperCase());
        view.findViewById(R.id.right_view).setVisibility(View.GONE);

        LinearLayout upperLeftLayout = view.findViewById(R.id.upper_left_layout);
        LinearLayout lowerLeftLayout = view.findViewById(R.id.lower_left_layout);
        LinearLayout upperRightLayout = view.findViewById(R.id.upper_right_layout);
        LinearLayout lowerRightLayout = view.findViewById(R.id.lower_right_layout);
        LinearLayout fltLayout = view.findViewById(R.id.foot_left_layout);
        LinearLayout frtLayout = view.findViewById(R.id.foot_right_layout);

        TextView upperLeftAppVersion = view.findViewById(R.id.upper_left_app_version);
        TextView upperLeftSoftwareVersion = view.findViewById(R.id.upper_left_software_version);
        TextView upperLeftConnectivityVersion = view.findViewById(R.id.upper_left_connectivity_version);

        TextView lowerLeftAppVersion = view.findViewById(R.id.lower_left_app_version);
        TextView lowerLeftSoftwareVersion = view.findViewById(R.id.lower_left_software_version);
        TextView lowerLeftConnectivityVersion = view.findViewById(R.id.lower_left_connectivity_version);

        TextView upperRightAppVersion = view.findViewById(R.id.upper_right_app_version);
        TextView upperRightSoftwareVersion = view.findViewById(R.id.upper_right_software_version);
        TextView upperRightConnectivityVersion = view.findViewById(R.id.upper_right_connectivity_version);

        TextView lowerRightAppVersion = view.findViewById(R.id.lower_right_app_version);
        TextView lowerRightSoftwareVersion = view.findViewById(R.id.lower_right_software_version);
        TextView lowerRightConnectivityVersion = view.findViewById(R.id.lower_right_connectivity_version);

        TextView fltAppVersion = view.findViewById(R.id.foot_left_app_version);
        TextView fltSoftwareVersion = view.findViewById(R.id.foot_left_software_version);

        TextView frtAppVersion = view.findViewById(R.id.foot_right_app_version);
        TextView frtSoftwareVersion = view.findViewById(R.id.foot_right_software_version);

        // Every row is hidden first, so a unit without data leaves no empty row behind.
        upperLeftLayout.setVisibility(View.GONE);
        lowerLeftLayout.setVisibility(View.GONE);
        upperRightLayout.setVisibility(View.GONE);
        lowerRightLayout.setVisibility(View.GONE);
        fltLayout.setVisibility(View.GONE);
        frtLayout.setVisibility(View.GONE);

        // Each call fetches the data for one position from the shared singleton, and the screen
        // reflects only what was there at view creation.
        BNSBodyData gData = BNSBodyData.getSingleton();
        BNSEpgData dataUL = gData.getEpgData(Enums.EpgPositionType.UpperLeft);
        BNSEpgData dataLL = gData.getEpgData(Enums.EpgPositionType.LowerLeft);
        BNSEpgData dataUR = gData.getEpgData(Enums.EpgPositionType.UpperRight);
        BNSEpgData dataLR = gData.getEpgData(Enums.EpgPositionType.LowerRight);
        // Counts only the rows actually shown, so the stripes alternate among visible rows
        // whichever units are missing.
        int index = 0;
        // Example: with upper left missing and lower left present, lower left gets index 1
        // (row1_color), and a present upper right then gets 2 (row2_color).
        if (dataUL.isEpgAvail) {

            upperLeftLayout.setVisibility(View.VISIBLE);
            upperLeftAppVersion.setText(dataUL.applicationVerStr);
            upperLeftSoftwareVersion.setText(dataUL.softDeviceVerStr);
            upperLeftConnectivityVersion.setText(dataUL.connectivityVerStr);
            updateRowColor(++index, upperLeftLayout);
        }

        if (dataLL.isEpgAvail) {
            lowerLeftLayout.setVisibility(View.VISIBLE);
            lowerLeftAppVersion.setText(dataLL.applicationVerStr);
            lowerLeftSoftwareVersion.setText(dataLL.softDeviceVerStr);
            lowerLeftConnectivityVersion.setText(dataLL.connectivityVerStr);
            updateRowColor(++index, lowerLeftLayout);

        }
        if (dataUR.isEpgAvail) {
            upperRightLayout.setVisibility(View.VISIBLE);
            upperRightAppVersion.setText(dataUR.applicationVerStr);
            upperRightSoftwareVersion.setText(dataUR.softDeviceVerStr);
            upperRightConnectivityVersion.setText(dataUR.connectivityVerStr);
            updateRowColor(++index, upperRightLayout);
        }

        if (dataLR.isEpgAvail) {

            lowerRightLayout.setVisibility(View.VISIBLE);
            lowerRightAppVersion.setText(dataLR.applicationVerStr);
            lowerRightSoftwareVersion.setText(dataLR.softDeviceVerStr);
            lowerRightConnectivityVersion.setText(dataLR.connectivityVerStr);
            updateRowColor(++index, lowerRightLayout);
        }

        // The leg units have no connectivity version, so their rows show only the application and
        // software versions.
        if (gData.leftLegData.fs_present) {

            fltLayout.setVisibility(View.VISIBLE);
            fltAppVersion.setText(gData.leftLegData.appVersion);
            fltSoftwareVersion.setText(gData.leftLegData.softwareVersion);
            updateRowColor(++index, fltLayout);
        }

        if (gData.rightLegData.fs_present) {

            frtLayout.setVisibility(View.VISIBLE);
            frtAppVersion.setText(gData.rightLegData.appVersion);
            frtSoftwareVersion.setText(gData.rightLegData.softwareVersion);
            updateRowColor(++index, frtLayout);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming this screen hides the bar again in case another screen showed it meanwhile.
        if (getActivity() instanceof AdvertiseActivity) {
            ((AdvertiseActivity) getActivity()).inVisibleBottomBar();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can change before the view exists, as with the call in onCreateView, so the
        // bottom bar is changed only once a view is there.
        if(this.getView() != null) {
            if (getActivity() instanceof AdvertiseActivity) {
                ((AdvertiseActivity) getActivity()).inVisibleBottomBar();
            }
        }

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Event handling is left entirely to the inherited handleMessageEvent; EventBus calls this
        // on the main thread.
        handleMessageEvent(event);
    }


    /**
     * Even positions use row2_color and odd ones use row1_color. Callers pre-increment the count,
     * so positions start at 1 and the first visible row is always row1_color.
     */
    private void updateRowColor(int index, LinearLayout mLayout) {
        // EVEN ROW
        if (index % 2 == 0) {
            mLayout.setBackgroundColor(getResources().getColor(R.color.row2_color));
        } else {
            // ODD ROW
            mLayout.setBackgroundColor(getResources().getColor(R.color.row1_color));
        }
    }




}
