/*
 * Shows one page of an image slider. The page number travels as a string in the fragment
 * arguments. When the view is created, that number picks the drawable for the single image view.
 * Bus messages go to the base handler on the main thread.
 */
package telverio.com.telverio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import telverio.com.telverio.R;
import telverio.com.telverio.eventBus.MessageEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TutorialFragment extends BaseFragment {

    /**
     * Argument key for the page number; it is static but not final.
     */
    private static String EXTRA_SLIDER_POSITION = "EXTRA_SLIDER_POSITION" ;

    public static TutorialFragment newInstance(String sliderPosition) {
        TutorialFragment myFragment = new TutorialFragment();

        // The capacity of 1 matches the single entry stored.
        Bundle args = new Bundle(1);
        args.putString(EXTRA_SLIDER_POSITION,sliderPosition);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myfragment_layout, container, false);
        getViews(view);
        return view;
    }

    private void getViews(View view) {
        ImageView tutorial_image = view.findViewById(R.id.tutorial_image);
        // The fragment must be built through newInstance; otherwise getArguments is null and this
        // throws. A null position string also makes the switch below throw.
        String sliderPosition = getArguments().getString(EXTRA_SLIDER_POSITION);
        // The mapping is shifted: "1" shows tutorial_img_5, "2" to "5" show tutorial_img_1 to
        // tutorial_img_4, and "6" and "7" match their own numbers. Any other string leaves the
        // image set by the layout.
        switch (sliderPosition) {
            case "1":tutorial_image.setImageResource(R.drawable.tutorial_img_5);break;
            case "2":tutorial_image.setImageResource(R.drawable.tutorial_img_1);break;
            case "3":tutorial_image.setImageResource(R.drawable.tutorial_img_2);break;
            case "4":tutorial_image.setImageResource(R.drawable.tutorial_img_3);break;
            case "5":tutorial_image.setImageResource(R.drawable.tutorial_img_4);break;
            case "6":tutorial_image.setImageResource(R.drawable.tutorial_img_6);break;
            case "7":tutorial_image.setImageResource(R.drawable.tutorial_img_7);break;
        }

    }

    /**
     * The MAIN thread mode delivers events on the UI thread, so the base handler can safely work
     * with views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        handleMessageEvent(event);
    }

}
