package com.vallelia.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallelia.app.R;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.TextView_Hind;
import com.vallelia.app.util.TextView_Medium;

import java.util.Locale;

/**
 * This class defines the Introduction-Fragments that are displayed on startup
 */
public class IntroFragment extends Fragment {
    private static final String BACKGROUND_COLOR = "backgroundColor";
    private static final String PAGE = "page";
    private static String language = "";

    private int mBackgroundColor;
    private int mPage;

    /**
     * Creates a new instance of IntroFragment
     * @param backgroundColor current background color ID
     * @param page current page ID
     * @return IntroFragment
     */
    public static IntroFragment newInstance(int backgroundColor, int page) {
        IntroFragment frag = new IntroFragment();

        Bundle b = new Bundle();
        b.putInt(PAGE, page);
        b.putInt(BACKGROUND_COLOR, backgroundColor);

        frag.setArguments(b);

        // The language is kept in a static field, so the value read by the last created instance
        // applies to every page.
        language = Locale.getDefault().getLanguage();

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The page and background colour survive recreation through the arguments bundle; pages outside 0 to 3
        // leave the texts and image as inflated.
        mPage = getArguments().getInt(PAGE);
        mBackgroundColor = getArguments().getInt(BACKGROUND_COLOR);
    }

    /**
     * Generates the indicator at the bottom of the intro-fragment layout
     * @param layout LinearLayout where the indicator is rendered
     * @param countAll Count of all page indicators
     * @param countCurrent The current page indicator being the blue one that you see already
     */
    public void indicator(LinearLayout layout, int countAll, int countCurrent) {
        // The dot size is 10 dp converted to pixels, while the margin below is given in raw
        // pixels.
        int px = Functions.dpToPx(10, getActivity().getApplicationContext());

        // Generates all elements and the current page, which is the only one blue
        for (int i = 0; i < countAll; i++) {
            // Each call appends new dots without clearing the layout, so calling it twice on one
            // layout doubles the indicator.
            View v = new View(getActivity().getApplicationContext());
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(px, px);
            ll.setMargins(5, 0, 0, 0);
            v.setLayoutParams(ll);

            // Set drawable(s)
            if (i == countCurrent) {
                v.setBackgroundResource(R.drawable.circle_indicator_blue);
            } else {
                v.setBackgroundResource(R.drawable.circle_indicator_white);
            }

            // Add view to layout
            layout.addView(v);
        }
    }

    /**
     * This method creates the fragment view and renders every visible element
     * @param inflater LayoutInflater that creates the view
     * @param container ViewGroup that contains the inflated views
     * @param savedInstanceState Bundle of the last saved state
     * @return View of the created fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.frame_layout_intro, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        TextView_Medium title_tv = (TextView_Medium) view.findViewById(R.id.title);
        TextView_Hind description_tv = (TextView_Hind) view.findViewById(R.id.description);
        LinearLayout indicatorIntro = (LinearLayout) view.findViewById(R.id.indicatorIntro);

        if (mPage == 0) {
            title_tv.setText(getText(R.string.intro_header_1));
            description_tv.setText(getText(R.string.intro_text_1));
            imageView.setImageResource(R.drawable.intro_team);
        } else if (mPage == 1) {
            title_tv.setText(getText(R.string.intro_header_2));
            description_tv.setText(getText(R.string.intro_text_2));
            imageView.setImageResource(R.drawable.intro_listen);
        } else if (mPage == 2) {
            title_tv.setText(getText(R.string.intro_header_3));
            description_tv.setText(getText(R.string.intro_text_3));
            imageView.setImageResource(R.drawable.intro_persons);
        } else if (mPage == 3) {
            title_tv.setText(getText(R.string.intro_header_4));
            description_tv.setText(getText(R.string.intro_text_4));
            imageView.setImageResource(R.drawable.intro_priority);
        }

        // If the language is arabic, rotate everything!
        if (language.contains("ar")) {
            // Rotating 180 degrees around the Y axis mirrors each view so the page order reads
            // right to left.
            title_tv.setRotationY(180);
            description_tv.setRotationY(180);
            imageView.setRotationY(180);
            // The dot is counted from the other end for the mirrored order, for example page 0
            // lights dot 3 and page 3 lights dot 0.
            indicator(indicatorIntro, 4, 4-(mPage+1));
        } else {
            indicator(indicatorIntro, 4, mPage);
        }

        // The page index is stored as the view tag so callers can tell which page a view shows.
        view.setTag(mPage);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View background = view.findViewById(R.id.intro_background);
        background.setBackgroundColor(mBackgroundColor);
    }
}
