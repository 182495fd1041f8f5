/*
 * Shows the More screen, a menu whose rows either open the instruction pages in PageViewActivity,
 * swap the fragment container to the contact, device details or settings screen, or pop up a
 * dialog with the app version. onCreateView inflates the layout and wires every row to onClick,
 * which dispatches on the tapped view's id. When this fragment resumes visible inside
 * AdvertiseActivity, it shows the bottom toolbar again and highlights its tab. The three screens
 * opened from here hide that bar. Bus events arrive on the main thread and go straight to the
 * shared base handler.
 */
package telverio.com.telverio.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.activity.PageViewActivity;
import telverio.com.telverio.application.MyApplication;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.utill.AppUtil;

import java.util.Timer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoreFragment extends  BaseFragment implements View.OnClickListener {
    /**
     * Request code passed with the instructions launch from the pairing_instuction row.
     */
    static final int USER_INSTRUCTIONS_REQUEST = 10;
    private static final int MY_PERMISSION_CALL_PHONE = 2;
    private Timer bottomToolBarTimer = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.more_view, container, false);
        getView(view);
        return view;
    }

    /**
     * Finds each menu row in the inflated layout and registers this fragment as its click
     * listener, so every tap lands in onClick. It also upper-cases the header title and hides the
     * header's right-hand image.
     */
    private void getView(View view) {
        LinearLayout pairingInstruction=view.findViewById(R.id.pairing_instuction);
        pairingInstruction.setOnClickListener(this);
        TextView headerView=view.findViewById(R.id.header);
        headerView.setText(getText(R.string.more).toString().toUpperCase());
        ImageView rightImage=view.findViewById(R.id.right_view);
        rightImage.setVisibility(View.GONE);
        LinearLayout contact=view.findViewById(R.id.contact);
        contact.setOnClickListener(this);
        LinearLayout about=view.findViewById(R.id.about);
        about.setOnClickListener(this);
        LinearLayout deviceDetails=view.findViewById(R.id.device_details);
        deviceDetails.setOnClickListener(this);
        LinearLayout settings=view.findViewById(R.id.settings);
        settings.setOnClickListener(this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onClick(View v) {
        Intent intent;
        Fragment frag;
        String international = "";
        // Dispatches on the clicked row's view id; an id without a case does nothing.
        switch (v.getId()) {
            case R.id.pairing_instuction:
                intent = new Intent(getActivity(), PageViewActivity.class);
                // PageViewActivity receives "more" under the "skip" key; what it does with that
                // value is decided in that activity.
                intent.putExtra("skip", "more");
                startActivityForResult(intent, USER_INSTRUCTIONS_REQUEST);
                break;
            case R.id.contact:

                // Reuses the ContactFragment instance AppUtil finds if there is one, otherwise
                // creates a new one. Either way it replaces the contents of fragment_container
                // with the last flag set to true.
                frag=AppUtil.getInstance().checkIfFragmentExists(ContactFragment.class);
                if(frag!=null)
                    AppUtil.getInstance().replaceFragment(frag,getFragmentManager(),R.id.fragment_container,true);
                else
                    AppUtil.getInstance().replaceFragment(new ContactFragment(),getFragmentManager(),R.id.fragment_container,true);
                // The bottom bar is hidden for the contact screen. The instanceof check keeps the
                // cast from failing when the host is some other activity.
                if(getActivity() instanceof AdvertiseActivity){
                    ((AdvertiseActivity)getActivity()).inVisibleBottomBar();
                }
                break;
            case R.id.about:
                MyApplication app = MyApplication.getInstance();
                // Stays empty if the package lookup throws, so the dialog then shows blank version
                // fields instead of aborting.
                String version = "";
                try {
                    // extract the application version number and strip the -limited tag from it.
                    version = app.getPackageManager().getPackageInfo(
                            app.getPackageName(), 0).versionName;
                    version = version.replace("-limited", ""); // rid us of -limited

                    // Example: versionName "2.3.5-limited" becomes "2.3.5", and the first
                    // dot-separated piece gives international = "2".
                    international = version.split("\\.", 0)[0]; // we only need the 1st piece of the version number


                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                LayoutInflater inflater = this.getLayoutInflater();
                View alertView = inflater.inflate(R.layout.about, null, false);

                TextView fwVer = alertView.findViewById(R.id.about_version);
                int color = fwVer.getTextColors().getDefaultColor();
                fwVer.setTextColor(color);
                fwVer.setText(version);

                TextView internationalVersion = alertView.findViewById(R.id.release_version);
                internationalVersion.setTextColor(color);
                internationalVersion.setText(international);

                // create the Pi UDI version number from the version value, padding each part to 2 digits
                String [] nums = version.split("\\.", 0);
                // Continuing the example, "2.3.5" splits into 2, 3 and 5, each single digit gets a
                // leading zero, and the result is "020305". Pieces of two or more digits are
                // appended unchanged. An empty version splits into one empty piece and yields an
                // empty string.
                String pi_udi = new String(); // create a new empty string
                for (String p : nums)
                {
                    if (p.length() == 1) p = "0" + p; // pad any number less than 10 to be 2 digits
                    pi_udi += p; // append next number to the pi_udi string
                }
                fwVer = alertView.findViewById(R.id.udiPi); // locate UDIPi ID
                fwVer.setText(pi_udi); // display Pi UDI value to user

                // The dialog combines the launcher icon, the app name and the filled-in about
                // layout; no buttons are set on it here.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.app_name);
                builder.setView(alertView);
                builder.create();
                builder.show();
                break;
            case R.id.device_details:

                // Same reuse-or-create replacement and bottom-bar hiding as the contact case, here
                // for DeviceDetails.
                frag=AppUtil.getInstance().checkIfFragmentExists(DeviceDetails.class);
                if(frag!=null)
                    AppUtil.getInstance().replaceFragment(frag,getFragmentManager(),R.id.fragment_container,true);
                else
                    AppUtil.getInstance().replaceFragment(new DeviceDetails(),getFragmentManager(),R.id.fragment_container,true);
                if(getActivity() instanceof AdvertiseActivity){
                ((AdvertiseActivity)getActivity()).inVisibleBottomBar();
                }
                break;
            case R.id.settings:

                // Same reuse-or-create replacement and bottom-bar hiding as the contact case, here
                // for SettingsFragment.
                frag=AppUtil.getInstance().checkIfFragmentExists(SettingsFragment.class);
                if(frag!=null)
                    AppUtil.getInstance().replaceFragment(frag,getFragmentManager(),R.id.fragment_container,true);
                else
                    AppUtil.getInstance().replaceFragment(new SettingsFragment(),getFragmentManager(),R.id.fragment_container,true);
                if(getActivity() instanceof AdvertiseActivity){
                    ((AdvertiseActivity)getActivity()).inVisibleBottomBar();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // First check the visibility of the Fragment,
        // then make the bottom view visible and change the bottom icon image

        Fragment visibleFrag = getActivity().getSupportFragmentManager().findFragmentByTag(MoreFragment.class.getName());
        // Acts only when the fragment registered under this class's name is currently visible and
        // the host is AdvertiseActivity. The bar hidden by the screens opened from here is then
        // shown again, with the More tab highlighted.
        if (null != visibleFrag && visibleFrag.isVisible()
                && getActivity() instanceof AdvertiseActivity) {
            ((AdvertiseActivity) getActivity()).highlightToolbarTab(R.id.more);
            ((AdvertiseActivity) getActivity()).visibleBottomBar();
            Log.d("BLE:","MoreFragment onResume");
        }
    }

    /**
     * No events are specific to this screen, so each one is handed to the base handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        handleMessageEvent(event);
    }
}
