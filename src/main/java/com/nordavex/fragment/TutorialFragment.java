/*
 * Shows tutorial images in a swipeable pager with dots and skip/next buttons. getIntance stores a
 * static skip listener. When a listener is set, the buttons show and every way out calls
 * setnavigation; when it is null, the screen runs inside MainActivity with the buttons hidden.
 * onCreateView requests the tutorial content, onTaskCompleted fills arrayList (the adapter's list)
 * and builds the dots, and onPageSelected moves the highlight and labels the last page FINISH.
 */
package com.nordavex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.activities.MainActivity;
import com.nordavex.adapter.ViewPagerAdapter;
import com.nordavex.apputils.AsyncTaskCompleteListener;
import com.nordavex.apputils.HttpRequester;
import com.nordavex.apputils.L;
import com.nordavex.apputils.ParseContent;
import com.nordavex.model.CategoryPadPlacementImg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorialFragment extends Fragment implements AsyncTaskCompleteListener, ViewPager.OnPageChangeListener
{
    private LinearLayout pager_indicator;
    private int dotsCount;
    private ImageView[] dots;
    public MainActivity activity;
    public ViewPagerAdapter imagePagerAdapter;
    private ViewPager intro_images;
    public ArrayList<CategoryPadPlacementImg> arrayList;
    private TextView tvSkip, tvNext;
    int currentPagePosition = 0;
    /**
     * Static, so it is shared by every instance; onDestroy clears it. An instance created without
     * getIntance while another one lives sees that one's listener.
     */
    public static TutorilSkip skipListner;

    /**
     * Sets the shared listener before creating the instance, so that onCreateView sees it.
     */
    public static TutorialFragment getIntance(TutorilSkip skip)
    {
        skipListner = skip;
        return new TutorialFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        App.screen = App.SCREEN.TUTORIAL;

        intro_images = (ViewPager) view.findViewById(R.id.pager_introduction);
        pager_indicator = (LinearLayout) view.findViewById(R.id.viewPagerCountDots);
        tvSkip = (TextView) view.findViewById(R.id.tvSkip);
        tvNext = (TextView) view.findViewById(R.id.tvNext);
        // Without a listener the host must be MainActivity: its header is adjusted and skip/next
        // are hidden, leaving swiping as the only navigation.
        if(skipListner==null)
        {
            activity = (MainActivity) getActivity();
            activity.llleft.setVisibility(View.VISIBLE);
            activity.imgbattery.setVisibility(View.GONE);
            tvSkip.setVisibility(View.GONE);
            tvNext.setVisibility(View.GONE);
        }
        else
        {
            tvSkip.setVisibility(View.VISIBLE);
            tvNext.setVisibility(View.VISIBLE);
        }
        arrayList = new ArrayList<>();

        imagePagerAdapter = new ViewPagerAdapter(getActivity(), arrayList);

        intro_images.setAdapter(imagePagerAdapter);
        intro_images.setOnPageChangeListener(this);

        intro_images.setCurrentItem(0);

        tvSkip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(skipListner!=null)
                    skipListner.setnavigation();
            }
        });

        tvNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The label marks the last page, since onPageSelected sets FINISH there; so this
                // leaves through the listener instead of paging past the end.
                if(tvNext.getText().equals("FINISH"))
                {
                    if(skipListner!=null)
                        skipListner.setnavigation();
                }
                else
                {
                    // currentPagePosition is not changed here; onPageSelected updates it once the
                    // pager moves.
                    intro_images.setCurrentItem(currentPagePosition+1);
                }
            }
        });

        // Task id 3 ties the response to onTaskCompleted, and cms_page picks which content page
        // the request asks for.
        Map<String,String> mPairs= new HashMap<>();
        mPairs.put("url", "https://app.device-vendor.example/API3.0/get_cms.php?");
        mPairs.put("cms_page", "tutorial");
        new HttpRequester(getActivity(), mPairs, 3, true, this);
        return view;
    }

    /**
     * Adds one dot per adapter page and highlights the first. pager_indicator is not cleared
     * first, so each call appends to any dots already there.
     */
    private void setUiPageViewController()
    {
        dotsCount = imagePagerAdapter.getCount();
        dots = new ImageView[dotsCount];

        for (int i = 0; i < dotsCount; i++)
        {
            dots[i] = new ImageView(getActivity());
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMargins(8, 8, 8, 8);

            pager_indicator.addView(dots[i], params1);
        }

        if (dots.length > 0)
        {
            dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The listener goes with the fragment it was given to, so that it does not keep its
        // activity alive and a later instance without one runs embedded.
        skipListner = null;
    }

    @Override
    public void onTaskCompleted(String response, int taskid, ParseContent mParseContent)
    {
        switch (taskid)
        {
            case 3:
                // A response that fails isStatusOk is ignored, with no navigation and no dots.
                if (mParseContent.isStatusOk(response))
                {
                    try
                    {
                        // Expects data.images to be an array of image URL strings; each one
                        // becomes an image with only imgUrl set.
                        JSONObject jobj = new JSONObject(response).getJSONObject("data");
                        arrayList.clear();
                        JSONArray array = jobj.getJSONArray("images");
                        for(int i=0; i<array.length(); i++)
                        {
                            CategoryPadPlacementImg img=new CategoryPadPlacementImg();
                            img.imgUrl=array.getString(i);
                            arrayList.add(img);
                        }
                        // With a listener, an empty image list moves on at once; the adapter is
                        // still notified and the dot loop simply adds nothing.
                        if(arrayList.size()<=0 && skipListner!=null)
                            skipListner.setnavigation();
                        imagePagerAdapter.notifyDataSetChanged();
                        setUiPageViewController();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        if(skipListner!=null)
                            skipListner.setnavigation();
                    }
                }
                break;
        }
    }

    @Override
    public void onError()
    {
        // A failed request skips the tutorial when there is a listener; when embedded it does
        // nothing.
        if(skipListner!=null)
            skipListner.setnavigation();
    }

    @Override
    public void onPageSelected(int position)
    {
        this.currentPagePosition = position;

        for (int i = 0; i < dotsCount; i++)
        {
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
        }
        dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
        L.e("dots.length::" + dots.length);
        L.e("dots.length::" + position);
        // The last page turns the button into FINISH and every other page restores NEXT: with 4
        // pages, position 3 gives FINISH.
        if((dots.length-1)==position)
            tvNext.setText("FINISH");
        else
            tvNext.setText("NEXT");
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    /**
     * Callback the host supplies to leave the tutorial. It is called on skip, on finish, and on
     * empty content, parse errors or request errors.
     */
    public interface TutorilSkip
    {
        public void setnavigation();
    }
}
