/*
 * Shows pad placement images one category at a time in a swipeable pager, with a row of dots and
 * previous/next arrows. onCreateView builds the views and then loads the category JSON in one of
 * two ways: from a request whose result arrives through onTaskCompleted, or, when no network is
 * detected, from a bundled asset. setPadPlacementImgs parses that JSON into categoryList and shows
 * the first category. Picking a category in the dialog calls setOnclickitem, which refills
 * arrayList, the same list the pager adapter holds. setUiPageViewController rebuilds the dots at
 * page 0, and updatePadViewPager keeps the dots, title and arrows in step with
 * currentPagePosition.
 */
package com.nordavex.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordavex.App;
import com.nordavex.DialogFragment.CategoryDialogFragment;
import com.nordavex.R;
import com.nordavex.activities.MainActivity;
import com.nordavex.adapter.ViewPagerAdapter;
import com.nordavex.apputils.AppConstant;
import com.nordavex.apputils.AsyncTaskCompleteListener;
import com.nordavex.apputils.HttpRequester;
import com.nordavex.apputils.L;
import com.nordavex.apputils.ParseContent;
import com.nordavex.model.Category;
import com.nordavex.model.CategoryPadPlacementImg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It implements the request listener, the pager's page listener and the category dialog's
 * selection callback, so all three routes feed back into the same fields.
 */
public class PadPlacementFragment extends Fragment implements AsyncTaskCompleteListener, ViewPager.OnPageChangeListener, CategoryDialogFragment.SelectCategory
{
    /**
     * Shows the selected category name and opens the category dialog when tapped.
     */
    public TextView etCategory;
    public MainActivity activity;
    private LinearLayout pager_indicator;
    /**
     * Page count as last taken by setUiPageViewController. The next arrow and the loop in
     * updatePadViewPager both use it, so it has to be refreshed whenever arrayList changes.
     */
    private int dotsCount;
    public ViewPagerAdapter imagePagerAdapter;
    private ImageView[] dots;
    /**
     * Images of the selected category. The pager adapter is built over this same list object, so
     * it is cleared and refilled in place, never replaced.
     */
    public ArrayList<CategoryPadPlacementImg> arrayList;
    private ViewPager intro_images;
    /**
     * The category whose images arrayList currently holds; it is set by setOnclickitem and by
     * setPadPlacementImgs.
     */
    public Category selectedCat;
    private String partName, className;
    public TextView tvPadInfoTitle;
    private TextView tvBtnImpPadInfo;
    private ImageView imgPrev, imgNext;
    public ArrayList<Category> categoryList = new ArrayList<>();
    /**
     * Index of the page on screen. The arrow handlers step it, and updatePadViewPager sets it on
     * every page change.
     */
    int currentPagePosition = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        L.e("");
        partName = null;
        // The arguments must carry className. Without arguments this line fails, and without the
        // key the comparison in onCreateView fails.
        className = getArguments().getString("className");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_pad_placement, container, false);
        L.e("");
        App.screen = App.SCREEN.PADPLACEMENT;

        // Records which screen back navigation returns to, home or usage; any other caller leaves
        // App.lastscreen unchanged.
        if (className.equalsIgnoreCase(HomeFragment.class.getName()))
            App.lastscreen = App.SCREEN.HOME;
        else if (className.equalsIgnoreCase(MyUsageFragment.class.getName()))
            App.lastscreen = App.SCREEN.MYUSAGE;

        // The host must be MainActivity, or the cast throws; its header is then set for this
        // screen, with battery and Bluetooth icons hidden.
        activity = (MainActivity) getActivity();
        activity.llleft.setVisibility(View.VISIBLE);
        activity.imgbattery.setVisibility(View.GONE);
        activity.imgblootuth.setVisibility(View.GONE);

        TextView tvBtnContinue = (TextView) view.findViewById(R.id.tvBtnContinue);
        tvBtnImpPadInfo = (TextView) view.findViewById(R.id.tvBtnImpPadInfo);
        tvPadInfoTitle = (TextView) view.findViewById(R.id.tvPadInfoTitle);
        etCategory = (TextView) view.findViewById(R.id.etCategory);
        intro_images = (ViewPager) view.findViewById(R.id.pager_introduction);
        pager_indicator = (LinearLayout) view.findViewById(R.id.viewPagerCountDots);
        imgPrev = (ImageView) view.findViewById(R.id.imgPrev);
        imgNext = (ImageView) view.findViewById(R.id.imgNext);

        arrayList = new ArrayList<>();
        // The adapter shares arrayList, so a later clear or addAll followed by
        // notifyDataSetChanged updates the pages.
        imagePagerAdapter = new ViewPagerAdapter(getActivity(), arrayList);

        intro_images.setAdapter(imagePagerAdapter);
        intro_images.setOnPageChangeListener(this);

        intro_images.setCurrentItem(0);

        // categoryList is a field and setPadPlacementImgs only appends to it, so clearing here
        // stops a second onCreateView from duplicating every category.
        categoryList.clear();

        etCategory.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FragmentManager fm = getChildFragmentManager();
                // The dialog gets this same categoryList instance, so the isSelected flags changed
                // in setOnclickitem are on the objects it holds.
                CategoryDialogFragment dialogFragment = new CategoryDialogFragment(PadPlacementFragment.this, categoryList);
                dialogFragment.show(fm, "select_user");
            }
        });

        // The continue button is hidden, but its handler is still set: with a connected Bluetooth
        // state it goes home, otherwise it reports a connection error.
        tvBtnContinue.setVisibility(View.GONE);

        tvBtnContinue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (App.getInstance().mConnectionState == BluetoothProfile.STATE_CONNECTED)
                {
                    L.e("");
                    activity.moveToHome();
                }
                else
                {
                    activity.connectionError();
                }
            }
        });

        imgPrev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Steps back one page. At page 0 the decrement is undone, so the index never drops
                // below 0: 0 becomes -1, fails the check and returns to 0.
                currentPagePosition--;

                if (currentPagePosition >= 0)
                {
                    intro_images.setCurrentItem(currentPagePosition);

                    updatePadViewPager(currentPagePosition);
                }
                else
                {
                    currentPagePosition++;
                }
            }
        });

        imgNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same bound forward, against dotsCount: with 3 pages, position 2 becomes 3, which
                // is not below 3, so it returns to 2.
                currentPagePosition++;

                if (currentPagePosition < dotsCount)
                {
                    intro_images.setCurrentItem(currentPagePosition);

                    updatePadViewPager(currentPagePosition);
                }
                else
                {
                    currentPagePosition--;
                }
            }
        });

        tvBtnImpPadInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialogImpPadPlaceInfo();
            }
        });

        // Both paths end in setPadPlacementImgs. With a network it runs later, from
        // onTaskCompleted; without one the bundled JSON is parsed at once.
        if (AppConstant.isNetworkAvailable(getActivity()))
        {
            getPadPlacementList();
        }
        else
        {
            setPadPlacementImgs(AppConstant.loadJSONFromAsset(getActivity(), "pad_placement_list.json"));
        }

        return view;
    }

    /**
     * Marks only the chosen category as selected, then replaces the pager contents with its images
     * and rebuilds the dots from page 0. position must be a valid index into categoryList.
     */
    @Override
    public void setOnclickitem(int position)
    {
        etCategory.setText(categoryList.get(position).name);
        selectedCat = categoryList.get(position);

        for (int i = 0; i < categoryList.size(); i++)
        {
            if (i == position)
            {
                categoryList.get(i).isSelected = true;
            }
            else
            {
                categoryList.get(i).isSelected = false;
            }
        }
        arrayList.clear();
        arrayList.addAll(selectedCat.padPlacementImgArrayList);
        // Setting the adapter again before notifying makes the pager rebuild from the refilled
        // list. setUiPageViewController then recounts the pages through getCount and returns to
        // page 0.
        intro_images.setAdapter(imagePagerAdapter);
        imagePagerAdapter.notifyDataSetChanged();
        setUiPageViewController();
    }

    /**
     * Only the endpoint address is sent, under the key url.
     */
    private void getPadPlacementList()
    {
        Map<String, String> mPairs = new HashMap<>();
        mPairs.put("url", "https://app.device-vendor.example/API3.0/pad_placement_list.php");

        // 6 is the task id matched in onTaskCompleted. The result reaches this fragment only
        // through the listener callbacks.
        new HttpRequester(getActivity(), mPairs, 6, true, this);
    }

    /**
     * Shows the shared progress dialog unless App's proceedAnyWay flag is set; hidePrograss checks
     * the same flag, so the two stay paired.
     */
    public void showPrograss()
    {
        if(!App.getInstance().proceedAnyWay)
        {
            AppConstant.showSimpleProgressDialog(getActivity());
        }
    }

    public void hidePrograss()
    {
        if(!App.getInstance().proceedAnyWay)
        {
            AppConstant.removeSimpleProgressDialog();
        }
    }

    /**
     * Builds a full-screen translucent dialog with the importance note, loading the remote page
     * when the network check passes and the bundled asset otherwise. Because it is not cancelable,
     * only the close icon dismisses it.
     */
    private void dialogImpPadPlaceInfo()
    {
        final Dialog dialogInfo = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogInfo.getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.padplacedlgbgColor)));
        dialogInfo.setContentView(R.layout.dialog_imp_pad_placement_info);
        dialogInfo.setCancelable(false);

        ImageView imgClose = (ImageView) dialogInfo.findViewById(R.id.imgClose);
        WebView webView = (WebView) dialogInfo.findViewById(R.id.webview);
        ProgressBar pbRound = (ProgressBar) dialogInfo.findViewById(R.id.pbRound);

        if (AppConstant.isNetworkAvailable(getActivity()))
        {
            loadWebView("https://app.device-vendor.example/importance_note.html", webView, pbRound);
        }
        else
        {
            // The spinner is hidden up front because the local file is loaded without loadWebView,
            // so no client exists to hide it when the page finishes.
            pbRound.setVisibility(View.GONE);

            webView.loadUrl("file:///android_asset/importance_note.html");
        }

        imgClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialogInfo.dismiss();
            }
        });

        dialogInfo.show();
    }

    /**
     * Turns on JavaScript and turns off zoom controls and form saving, then loads url. The client
     * shows pbRound while a followed link loads and hides it when a page finishes.
     */
    public void loadWebView(String url, WebView webView, final ProgressBar pbRound)
    {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSaveFormData(false);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Followed links load in this same WebView rather than leaving the app, and the
                // spinner shows again until onPageFinished.
                view.loadUrl(url);
                pbRound.setVisibility(View.VISIBLE);
                return true; // then it is not handled by default action
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                pbRound.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl)
            {
                // Load errors are only logged.
                Log.e("Error: ", description);
            }
        });
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Returns to page 0 and rebuilds the dot row from the adapter's count. With one page or none
     * both arrows are hidden; otherwise only previous is hidden, since page 0 is showing. Any
     * exception is printed and swallowed.
     */
    private void setUiPageViewController()
    {
        try
        {
            pager_indicator.removeAllViews();
            currentPagePosition = 0;
            intro_images.setCurrentItem(currentPagePosition);

            if (arrayList.size() > 0)
            {
                tvPadInfoTitle.setText("" + arrayList.get(currentPagePosition).imgTitle);
            }
            else
            {
                tvPadInfoTitle.setText("");
            }

            // dotsCount comes from the adapter, not arrayList; updatePadViewPager indexes dots and
            // arrayList by the same position, so the two counts have to match.
            dotsCount = imagePagerAdapter.getCount();
            L.e("dotsCount " + dotsCount);

            if (dotsCount <= 1)
            {
                imgPrev.setVisibility(View.INVISIBLE);
                imgNext.setVisibility(View.INVISIBLE);
            }
            else
            {
                imgPrev.setVisibility(View.INVISIBLE);
            }

            dots = new ImageView[dotsCount];

            if (dots != null)
            {
                for (int i = 0; i < dotsCount; i++)
                {
                    dots[i] = new ImageView(getActivity());
                    dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot_bgcolor));

                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(8, 8, 8, 8);

                    pager_indicator.addView(dots[i], params1);
                }

                // Page 0 starts highlighted; with no pages the array is empty and nothing is
                // marked.
                if (dots.length > 0)
                {
                    dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
                }
            }

            // Skipped when empty, because updatePadViewPager would look up dots[0] in an empty
            // array.
            if (arrayList.size() > 0)
            {
                updatePadViewPager(currentPagePosition);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Needs a root object whose status is "success"; any other status leaves everything unchanged.
     * Each data entry becomes a Category whose placement_image entries become its images, and each
     * is appended to categoryList. A missing key throws JSONException, which is printed and stops
     * parsing, keeping the categories added before it.
     */
    private void setPadPlacementImgs(String response)
    {
        try
        {
            JSONObject jsonRootObject = new JSONObject(response);

            String status = jsonRootObject.getString("status");
            JSONArray jsonArray;

            if (status.equals("success"))
            {
                jsonArray = jsonRootObject.getJSONArray("data");

                int lengthJsonArr = jsonArray.length();
                for (int i = 0; i < lengthJsonArr; i++)
                {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    Category catObj = new Category();
                    // New categories start enabled and unselected; only the first one is marked
                    // selected below.
                    catObj.isEnable = true;
                    catObj.isSelected = false;
                    catObj.idPlacement = jsonObject.getString("id");
                    catObj.name = jsonObject.getString("placement_title");

                    JSONArray jsonImgArr = jsonObject.getJSONArray("placement_image");
                    int lengthJsonImgArr = jsonImgArr.length();

                    for (int j = 0; j < lengthJsonImgArr; j++)
                    {
                        CategoryPadPlacementImg categoryPadPlacementImg = new CategoryPadPlacementImg();

                        JSONObject jsonObject1 = jsonImgArr.getJSONObject(j);

                        categoryPadPlacementImg.idImg = jsonObject1.getString("id");
                        categoryPadPlacementImg.imgTitle = jsonObject1.getString("image_title");
                        categoryPadPlacementImg.descriptionLink = jsonObject1.getString("image_desc");
                        categoryPadPlacementImg.imgUrl = jsonObject1.getString("image_path");
                        catObj.padPlacementImgArrayList.add(categoryPadPlacementImg);
                    }

                    categoryList.add(catObj);
                }

                // Both branches show the first category's name, mark it selected and load its
                // images; the first branch also logs the match with partName.
                if (categoryList.size() > 0)
                {
                    if (partName != null && categoryList.get(0).name.contains(partName))
                    {
                        L.e(partName + " " + categoryList.get(0).name);

                        etCategory.setText(categoryList.get(0).name);
                        selectedCat = categoryList.get(0);

                        categoryList.get(0).isSelected = true;
                        // addAll appends without clearing, so arrayList is expected to be empty
                        // here, as it is right after onCreateView.
                        arrayList.addAll(categoryList.get(0).padPlacementImgArrayList);

                        imagePagerAdapter.notifyDataSetChanged();
                        setUiPageViewController();
                    }
                    else
                    {
                        etCategory.setText(categoryList.get(0).name);
                        selectedCat = categoryList.get(0);

                        categoryList.get(0).isSelected = true;
                        arrayList.addAll(categoryList.get(0).padPlacementImgArrayList);

                        imagePagerAdapter.notifyDataSetChanged();
                        setUiPageViewController();
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskCompleted(String response, int taskid, ParseContent mParseContent)
    {
        // Only task 6 is handled; responses with other ids are ignored.
        switch (taskid)
        {
            case 6:
                setPadPlacementImgs(response);
                return;
        }
    }

    @Override
    public void onError()
    {
        L.e("");
        L.e("Response pad placement error");
        // A failed request only shows the no-connection message, while the screen is still
        // attached; the bundled asset is used only when the network check in onCreateView fails.
        if (getActivity() != null)
        {
            Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getResources().getString(R.string.nointernetconnection), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Swipes and setCurrentItem both arrive here, keeping the dots, title and arrows matched
        // to the page.
        updatePadViewPager(position);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    /**
     * Stores position and highlights only its dot. It takes the title from the matching image,
     * then shows both arrows before hiding any that cannot move. With 3 pages, position 0 hides
     * previous, 1 shows both, and 2 hides next. position must be below dots.length, or the dots
     * lookup throws.
     */
    private void updatePadViewPager(int position)
    {
        this.currentPagePosition = position;

        for (int i = 0; i < dotsCount; i++)
        {
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot_bgcolor));
        }
        dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
        L.e("dots.length::" + dots.length);
        L.e("dots.length::" + position);
        imgPrev.setVisibility(View.VISIBLE);
        imgNext.setVisibility(View.VISIBLE);

        if (arrayList.size() > 0)
        {
            tvPadInfoTitle.setText(arrayList.get(position).imgTitle);
        }

        if (position == 0)
        {
            L.e("");
            imgPrev.setVisibility(View.INVISIBLE);
        }
        else if ((dots.length - 1) == position)
        {
            L.e("");
            imgNext.setVisibility(View.INVISIBLE);
        }

        // Checked last because a single page is both first and last, and the else-if above would
        // leave next showing.
        if (arrayList.size() == 1)
        {
            imgPrev.setVisibility(View.INVISIBLE);
            imgNext.setVisibility(View.INVISIBLE);
        }
    }
}
