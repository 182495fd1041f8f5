/*
 * Shows a one-off tutorial screen when the fragment is built through newInstance, and a
 * pairing-failed screen when it has no arguments. Either way, a host AdvertiseActivity has its
 * bottom bar hidden. The done button sends the host activity back, and bus messages are passed to
 * the shared base handler.
 */
package telverio.com.telverio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import telverio.com.telverio.R;
import telverio.com.telverio.activity.AdvertiseActivity;
import telverio.com.telverio.eventBus.MessageEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TutorialFirstFragment extends BaseFragment implements View.OnClickListener {

    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String EXTRA_FRAGMENT = "EXTRA_FRAGMENT";

    /**
     * Any call here, even with null strings, attaches a Bundle, so getArguments is non-null and
     * the tutorial layout is chosen.
     */
    public static TutorialFirstFragment newInstance(String message, String fragment) {
        TutorialFirstFragment myFragment = new TutorialFirstFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_MESSAGE, message);
        args.putString(EXTRA_FRAGMENT, fragment);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Without arguments the pairing-failed layout is shown instead of the tutorial
        if (getArguments() != null) {
            view = inflater.inflate(R.layout.tutorial_first_time_view, container, false);
        } else {
            view = inflater.inflate(R.layout.pairing_failed, container, false);
        }
        // The instanceof check is also false for a null activity, so other hosts and a detached
        // fragment keep their bottom bar untouched.
        if (getActivity() instanceof AdvertiseActivity)
            ((AdvertiseActivity) getActivity()).inVisibleBottomBar();
        getViews(view);
        return view;
    }

    private void getViews(View view) {
        // Both layouts must contain first_time_done; if one lacked it, findViewById would return
        // null and setOnClickListener would throw.
        Button done = view.findViewById(R.id.first_time_done);
        done.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.first_time_done:
                // Closing is left to the activity's own back handling, so what the user lands on
                // depends on the host's back stack.
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * MAIN delivery runs the handler on the UI thread, so handleMessageEvent may touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        handleMessageEvent(event);
    }

}
