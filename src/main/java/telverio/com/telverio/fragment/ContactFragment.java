/*
 * Shows a contact screen whose phone numbers, email addresses, web links and social icons each
 * open an outside app through an intent, all routed through the single onClick switch. Tapping a
 * number stores its string resource in callNumber, then either dials at once or asks for
 * CALL_PHONE first. onRequestPermissionsResult resumes the call on a grant and picks an
 * explanatory dialog on a denial. Tapping the label repeatedly offers to clear the dfu
 * preferences, and the tap counter restarts on each resume. The hosting AdvertiseActivity's bottom
 * bar is hidden on create and resume and shown again by the back arrow.
 */
package telverio.com.telverio.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.eventBus.MessageEvent;
import telverio.com.telverio.utill.AppUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactFragment extends BaseFragment implements View.OnClickListener {

    ImageView leftArrowImage;
    /**
     * Request code for the CALL_PHONE request made from onClick; onRequestPermissionsResult reacts
     * only to this code.
     */
    private static final int MY_PERMISSION_CALL_PHONE = 2;
    private int secretButtonHitCount = 0; // taps on the label, used to reset the DFU flags
    private int callNumber = R.string.contact_2_1; // the tapped number, which callIntent dials

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.contact, container, false);
        // The bottom bar is hidden only when the host is AdvertiseActivity, so any other host is
        // left untouched here.
        if (getActivity() instanceof AdvertiseActivity) {
            ((AdvertiseActivity) getActivity()).inVisibleBottomBar();
        }
        getView(view);

        return view;
    }

    @SuppressLint({"CutPasteId", "ClickableViewAccessibility", "SetTextI18n"})
    private void getView(View view) {
        ((TextView) view.findViewById(R.id.header)).setText(getText(R.string.contact_1_).toString().toUpperCase());

        view.findViewById(R.id.right_view).setVisibility(View.GONE);

        TextView supplyEmail = view.findViewById(R.id.supplyEmail);
        // OR-ing UNDERLINE_TEXT_FLAG into the existing flags adds an underline and keeps the other
        // paint flags; each link-style text view below is treated the same way.
        supplyEmail.setPaintFlags(supplyEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        supplyEmail.setOnClickListener(this);

        TextView telverioEmail = view.findViewById(R.id.telverioEmail);
        telverioEmail.setPaintFlags(telverioEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        telverioEmail.setOnClickListener(this);

        TextView telverioRehabUrl = view.findViewById(R.id.telverioRehabUrl);
        telverioRehabUrl.setPaintFlags(telverioRehabUrl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        telverioRehabUrl.setOnClickListener(this);

        TextView telverioUniversityUrl = view.findViewById(R.id.telverioUniversityUrl);
        telverioUniversityUrl.setPaintFlags(telverioUniversityUrl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        telverioUniversityUrl.setOnClickListener(this);

        TextView techSupportEmail = view.findViewById(R.id.techSupportEmail);
        techSupportEmail.setPaintFlags(techSupportEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        techSupportEmail.setOnClickListener(this);

        // click listener for social media icons
        view.findViewById(R.id.calendarButton).setOnClickListener(this);
        view.findViewById(R.id.twitterButton).setOnClickListener(this);
        view.findViewById(R.id.youtubeButton).setOnClickListener(this);
        view.findViewById(R.id.facebookButton).setOnClickListener(this);
        view.findViewById(R.id.linkedInButton).setOnClickListener(this);
        view.findViewById(R.id.instagramButton).setOnClickListener(this);
        // The label shares the click switch; its case counts taps toward the flag-reset dialog.
        view.findViewById(R.id.telverio_label).setOnClickListener(this);
        // end adding click listener for social media icons


        TextView Number_1 = view.findViewById(R.id.contact_phone_number);
        TextView Number_2 = view.findViewById(R.id.contact_other_number);
        // Both numbers go through the same path; callIntent dials the one that was tapped.
        Number_1.setOnClickListener(this);
        Number_2.setOnClickListener(this);

        leftArrowImage = view.findViewById(R.id.left_view);
        leftArrowImage.setVisibility(View.VISIBLE);

        // The bottom bar hidden on create is shown again before going back, so the previous screen
        // has it. The cast assumes the host is AdvertiseActivity.
        leftArrowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdvertiseActivity mAdvertiseActivity = (AdvertiseActivity) getActivity();
                mAdvertiseActivity.visibleBottomBar();
                mAdvertiseActivity.onBackPressed();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the count restarts on each resume, the reset dialog needs more than five taps
        // within a single visit to this screen.
        secretButtonHitCount = 0;
        Log.d("CONTACT", "onResume Called");
        if (getActivity() instanceof AdvertiseActivity) {
            ((AdvertiseActivity) getActivity()).inVisibleBottomBar();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_CALL_PHONE:
                // An empty grantResults array, as from an interrupted request, matches neither
                // branch and nothing happens. A grant dials the number last stored in callNumber.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    callIntent();

                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    getCallDenied(permissions[0]);

                }
                break;
        }
    }

    /**
     * Picks the denial dialog from shouldShowRequestPermissionRationale. Below Android M the flag
     * stays false, as it does after the user chose not to be asked again, and then the
     * never-show-again text and action are used. When the flag is true and the permission is
     * CALL_PHONE, the plain deny text is used instead.
     */
    private void getCallDenied(String permission) {
        boolean requestPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission = shouldShowRequestPermissionRationale(permission);
            System.out.println("denied M");
        }
        String title;
        String msgTextField;
        String permission_deny;
        String permission_name;

        if (!requestPermission) {

            title = getResources().getString(R.string.marsh_permission_title_call_grant);
            msgTextField = getResources().getString(R.string.marsh_permission_title_call_never_show_again);
            permission_deny = getResources().getString(R.string.marsh_permission_action_never_deny);
            permission_name = getResources().getString(R.string.marsh_permission_name_call);
            AppUtil.getInstance().showDialogBox(getActivity(), title, msgTextField, permission_deny, permission_name);

        } else if (Manifest.permission.CALL_PHONE.equals(permission)) {

            title = getResources().getString(R.string.marsh_permission_title_call_grant);
            msgTextField = getResources().getString(R.string.marsh_permission_title_call_not_show);
            permission_deny = getResources().getString(R.string.marsh_permission_action_deny);
            permission_name = getResources().getString(R.string.marsh_permission_name_call);

            AppUtil.getInstance().showDialogBox(getActivity(), title, msgTextField, permission_deny, permission_name);

        }

    }

    @Override
    public void onClick(View view) {

        int id = view.getId();


        switch (id) {

            case R.id.contact_phone_number:
                // The resource id, not the text, is stored so callIntent can resolve it after a
                // possible permission round-trip.
                callNumber = R.string.contact_2_1;

                // Without CALL_PHONE the call waits for onRequestPermissionsResult; with the
                // permission already granted, dialing starts immediately.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSION_CALL_PHONE);
                } else {
                    callIntent();
                }
                break;
            case R.id.contact_other_number:
                callNumber = R.string.contact_2_2;

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSION_CALL_PHONE);
                } else {
                    callIntent();
                }
                break;
            case R.id.calendarButton:
                // The calendar and social cases open fixed web addresses with ACTION_VIEW, and the
                // system picks the browser or app that handles each one.
                Intent aptIntent = new Intent(Intent.ACTION_VIEW);
                aptIntent.setData(Uri.parse("https://outlook.office365.com/owa/calendar/bookings@company.example/bookings/"));
                startActivity(aptIntent);
                break;
            case R.id.twitterButton:
                Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
                twitterIntent.setData(Uri.parse("https://twitter.com/ExampleCompany"));
                startActivity(twitterIntent);

                break;
            case R.id.facebookButton:
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                facebookIntent.setData(Uri.parse(("https://www.facebook.com/ExampleCompany")));
                startActivity(facebookIntent);

                break;
            case R.id.youtubeButton:
                Intent youtubeIntent = new Intent(Intent.ACTION_VIEW);
                youtubeIntent.setData(Uri.parse("https://www.youtube.com/user/ExampleCompany"));
                startActivity(youtubeIntent);

                break;

            case R.id.supplyEmail:

                // ACTION_SEND with the message/rfc822 type targets mail apps. EXTRA_EMAIL must be
                // a String array, and here it holds one recipient taken from a string resource;
                // the other two email cases follow the same pattern.
                Intent sendSupplyEmail = new Intent(Intent.ACTION_SEND);
                sendSupplyEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_details_2_1)});
                sendSupplyEmail.setType("message/rfc822");
                startActivity(sendSupplyEmail);
                break;
            case R.id.techSupportEmail:

                Intent sendTechSupportEmail = new Intent(Intent.ACTION_SEND);
                sendTechSupportEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.tech_telverio_com)});
                sendTechSupportEmail.setType("message/rfc822");
                startActivity(sendTechSupportEmail);
                break;
            case R.id.telverioEmail:
                Intent sendEmail = new Intent(Intent.ACTION_SEND);
                sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.bionessrehab_bioventus_com)});
                sendEmail.setType("message/rfc822");
                startActivity(sendEmail);

                break;
            case R.id.telverioRehabUrl:
                // The scheme is prepended because the string resource is used as a bare address;
                // the second site below is built the same way.
                Intent browserIntentTelverio = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.contact_details_3)));
                startActivity(browserIntentTelverio);

                break;
            case R.id.telverioUniversityUrl:
                Intent browserIntentVenusco = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.www_bionessuniversity_com)));
                startActivity(browserIntentVenusco);

                break;
            case R.id.linkedInButton:
                Intent browserIntentLinkedIn = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/showcase/example-company/"));
                startActivity(browserIntentLinkedIn);

                break;
            case R.id.instagramButton:
                Intent browserIntentInstagram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplecompany/"));
                startActivity(browserIntentInstagram);
                break;

            case R.id.telverio_label:
                // secret method for resetting upgrade flags
                secretButtonHitCount++;
                // The check passes only when the count is above five, so the dialog first appears
                // on the sixth tap. Later taps keep showing it until Yes or No sets the count back
                // to zero.
                if (secretButtonHitCount > 5) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @SuppressLint("ApplySharedPref")
                        public void onClick(DialogInterface dialog, int which) {
                            secretButtonHitCount = 0;
                            // clear removes every key in the dfu preferences file, not just one
                            // flag, and apply writes the change in the background.
                            requireActivity().getSharedPreferences("dfu", Context.MODE_PRIVATE).edit().clear().apply();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            secretButtonHitCount = 0;
                        }
                    });
                    builder.setMessage("Do you want to stop receiving the popup to retry failed firmware upgrades?");
                    builder.setTitle("Reset Failed Upgrade Flags?");
                    builder.create().show();
                }
                break;
        }
    }

    private void callIntent() {

        // ACTION_CALL dials with no confirmation step and needs the CALL_PHONE grant that every
        // path here checks first. callNumber holds a string resource id, for example
        // R.string.contact_2_2 after the second number was tapped.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + getString(callNumber)));
        startActivity(callIntent);

    }

    /**
     * EventBus delivers MessageEvent on the main thread, and the handling is left to the inherited
     * handleMessageEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        handleMessageEvent(event);
    }
}
