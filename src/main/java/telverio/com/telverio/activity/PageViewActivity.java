/*
 * Shows a seven-page user tutorial in a ViewPager with tabs, a back arrow that closes the screen,
 * a Next/Done button and a link to the instructions for use. The "skip" extra on the starting
 * intent picks the first page. The page-change listener keeps currentPosition in step with the
 * pager and sets the button text and subheading. The Next button reads currentPosition to decide
 * whether to advance or close.
 */
package telverio.com.telverio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import telverio.com.telverio.R;
import telverio.com.telverio.adapter.MyPageAdapter;
import telverio.com.telverio.fragment.TutorialFragment;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PageViewActivity extends FragmentActivity{
 private TextView headerText;
    private TextView header2Text;

    private TabLayout mTabLayout;
    private ViewPager pager;
    private ImageView leftButton;
    /**
     * Index of the visible page. It is set from the intent before the pager exists and updated on
     * each page selection.
     */
    private int currentPosition = 0;
    private Button next;
    private Button more;
    /**
     * Must equal the number of fragments from getFragments, because Next treats tabCount-1 as the
     * last page.
     */
    private int tabCount = 7;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_view);
        // The starting intent must carry extras, or getExtras() returns null and this line throws.
        // A missing "skip" string keeps page 0.
        String value = getIntent().getExtras().getString("skip");
        if(value!=null)
        {
            // "first", "more" and "setup" all start at page 0. An unknown value leaves the default
            // of 0.
            switch (value)
            {
                case "first":
                    currentPosition = 0;
                    break;
                case "more":
                    currentPosition = 0;
                    break;
                case "setup":
                    currentPosition = 0;
                    break;
                case "manage":
                    currentPosition = 3;
                    break;
                case "quick":
                    currentPosition = 4;
                    break;
                case "bike":
                    currentPosition = 5;
                    break;
                case "activity":
                    currentPosition = 6;
                    break;
            }
        }
        mTabLayout = findViewById(R.id.tab_layout);
        for (int i = 0; i < tabCount; ++i) {
            mTabLayout.addTab(mTabLayout.newTab());
        }
        headerText = findViewById(R.id.header);
        leftButton = findViewById(R.id.left_view);
        next = findViewById(R.id.next_page);
        more = findViewById(R.id.more_page);
        header2Text = findViewById(R.id.header2);
        headerText.setText(getString(R.string.user_instructions).toUpperCase());
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // On pages 0 to 5 this moves forward one page, and the listener then updates
               // currentPosition. On page 6 the activity closes.
               if(currentPosition < tabCount-1)
                   pager.setCurrentItem(currentPosition+1);
               else
                   finish();
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInstructionsForUse();
            }
        });
        List<Fragment> fragments = getFragments();
        MyPageAdapter pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
        pager =findViewById(R.id.viewpager);
        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

              }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // Page 6 is the last of the seven, so its button reads Done instead of Next.
                if(currentPosition == 6){
                    next.setVisibility(View.VISIBLE);
                    next.setText(getString(R.string.done));
                }
                else {
                    next.setVisibility(View.VISIBLE);
                    next.setText(getString(R.string.next).toUpperCase());
                }
                // The subheading is navigation on page 0, pairing on page 1 and managing devices
                // on page 4. Every other page shows the controls text.
                if(currentPosition == 0)
                    header2Text.setText(R.string.navigation_instructions);
                else if(currentPosition == 1)
                    header2Text.setText(R.string.pairing_instruction);
                else if(currentPosition == 4)
                    header2Text.setText(R.string.manage_devices);
                else
                    header2Text.setText(R.string.controls_instructions);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // setupWithViewPager clears the tabs added above and rebuilds one tab per adapter page.
        mTabLayout.setupWithViewPager(pager);
        // The listener is already attached, so moving to a page other than the current one fires
        // onPageSelected. For example, "quick" jumps to page 4 and shows the manage-devices
        // subheading.
        pager.setCurrentItem(currentPosition);
    }

    /**
     * This method opens the IFU in the user's browser.
     */
    private void openInstructionsForUse() {
        // Opens the URL from the ifu_url string resource with ACTION_VIEW. startActivity throws
        // ActivityNotFoundException if no app can handle it.
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(this.getString(R.string.ifu_url)));
        startActivity(webIntent);
    }

    /**
     * Copies the input to the output in chunks of up to 1024 bytes until read returns -1. Neither
     * stream is flushed or closed here.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }
    private List<Fragment> getFragments() {
        List<Fragment> fList = new ArrayList<Fragment>();

        // Pages get the tags "1" through "7", seven in all to match tabCount.
        fList.add(TutorialFragment.newInstance("1"));
        fList.add(TutorialFragment.newInstance("2"));
        fList.add(TutorialFragment.newInstance("3"));
        fList.add(TutorialFragment.newInstance("4"));
        fList.add(TutorialFragment.newInstance("5"));
        fList.add(TutorialFragment.newInstance("6"));
        fList.add(TutorialFragment.newInstance("7"));
        return fList;
    }
}
