/*
 * Builds the side menu of content pages, fetching the page list over the network when online and
 * otherwise using the stored or bundled list. onCreateView either sends the request (service code
 * 5) or calls setLoadMenu directly; a good response is stored by onTaskCompleted and then parsed
 * by setLoadMenu, and a failed request reaches onError, which also calls setLoadMenu. setLoadMenu
 * refills the shared menuList with a fixed first entry, the pages, and trailing contact and update
 * entries, starts background downloads of each page link for offline viewing, and binds a new
 * adapter. The adapter draws each entry with collapsible sub-page rows, and clicks are routed by
 * list position to the chart, the contact dialog, the update screen or a page view.
 */
package com.nordavex.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.activities.MainActivity;
import com.nordavex.apputils.AppConstant;
import com.nordavex.apputils.AsyncTaskCompleteListener;
import com.nordavex.apputils.HttpRequester;
import com.nordavex.apputils.L;
import com.nordavex.apputils.ParseContent;
import com.nordavex.customecomponent.TextViewAvenirBlack;
import com.nordavex.model.CMSModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the request result through AsyncTaskCompleteListener, so onTaskCompleted and onError
 * are the two ways a network load finishes.
 */
public class MenuLeftFragment extends Fragment implements AsyncTaskCompleteListener {

    /**
     * Host activity cast once in onCreateView; its preferenceHelper holds the stored menu, contact
     * details and offline page sources, and its drawer and navigation methods serve the click
     * handlers.
     */
    public MainActivity activity;
    /**
     * Kept as a field so a dialog that is still open is dismissed before a new one replaces it.
     */
    public Dialog dialogContactus;
    RecyclerDataAdapter recyclerDataAdapter;
    /**
     * One list shared by setLoadMenu, the adapter and every view holder; the holders index it
     * directly by row position, so it must stay the list the adapter was built with.
     */
    private ArrayList<CMSModel> menuList;
    private RecyclerView mRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_left_screen, container, false);
        L.e("");
        activity = (MainActivity) getActivity();
        menuList = new ArrayList<>();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // With no network the request is skipped and the menu is built at once from the stored
        // list or the bundled asset.
        if (AppConstant.isNetworkAvailable(getActivity())) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("url", "https://app.example/API3.0/cms_page_list.php");
            // The service code 5 passed here is the one onTaskCompleted checks before it accepts a
            // response.
            new HttpRequester(getActivity(), map, 5, true, this);
        } else {
            setLoadMenu();
        }
        return view;
    }

    /**
     * Called after every load, so each reload binds a fresh adapter over the same menuList rather
     * than notifying an old one.
     */
    public void setData() {
        recyclerDataAdapter = new RecyclerDataAdapter(menuList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(recyclerDataAdapter);
        mRecyclerView.setHasFixedSize(true);
    }

    /**
     * Opens the contact dialog with the stored email and phone; it is reached from the contact
     * entry of the menu.
     */
    public void getContactUS() {
        if (dialogContactus != null) {
            dialogContactus.dismiss();
        }
        dialogContactus = new Dialog(getActivity());
        dialogContactus.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogContactus.setContentView(R.layout.dialog_calling_email);
        dialogContactus.setTitle(null);
        // Not cancelable, so only the cancel, email and call rows close it.
        dialogContactus.setCancelable(false);
        dialogContactus.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), android.R.color.transparent)));
        LinearLayout emailUS = (LinearLayout) dialogContactus.findViewById(R.id.llEmail);
        LinearLayout callUS = (LinearLayout) dialogContactus.findViewById(R.id.llCall);
        TextView tvCall = (TextView) dialogContactus.findViewById(R.id.tvContact);
        TextView tvEmail = (TextView) dialogContactus.findViewById(R.id.tvEmail);
        tvEmail.setText(activity.preferenceHelper.getContactEmail());
        tvCall.setText(activity.preferenceHelper.getContactPhone());
        TextView cancel = (TextView) dialogContactus.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogContactus.dismiss();
            }
        });
        emailUS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a mailto URI with an empty subject and body, so only the stored address
                // is filled in the mail app.
                String uriText = "mailto:" + activity.preferenceHelper.getContactEmail() + "?subject=" + Uri.encode("") + "&body=" + Uri.encode("");
                Uri uri = Uri.parse(uriText);
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(uri);
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException exception) {
                    exception.printStackTrace();
                }
                dialogContactus.dismiss();
            }
        });
        callUS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + activity.preferenceHelper.getContactPhone()));
                // As for email: with no dialer the exception is logged and the dialog still closes.
                try {
                    startActivity(callIntent);
                } catch (ActivityNotFoundException exception) {
                    exception.printStackTrace();
                }
                dialogContactus.dismiss();
            }
        });
        // Set after setContentView so the dialog spans the full width and is only as tall as its
        // content.
        dialogContactus.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogContactus.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Order fixes the click positions: the usage entry at index 0, then the pages, then contact,
     * then update unless proceedAnyWay is set. With 3 pages and proceedAnyWay false the list is
     * [usage, p1, p2, p3, contact, update], 6 items, so contact sits at 4, count minus 2.
     */
    public void setLoadMenu() {
        try {
            L.e("");
            String offlineMenu = activity.preferenceHelper.getMenuList();
            // An empty stored list falls back to the bundled cms_offline.json, so a first run
            // without network still gets a menu.
            offlineMenu = TextUtils.isEmpty(offlineMenu) ? AppConstant.loadJSONFromAsset(getActivity(), "cms_offline.json") : offlineMenu;
            JSONObject jsonObject;

            // Cleared first because setLoadMenu can run more than once, from the offline path, a
            // good response or onError, and entries would otherwise be added twice.
            menuList.clear();

            CMSModel acMenu = new CMSModel();
            acMenu.page_title = getContext().getResources().getString(R.string.myusge);
            menuList.add(acMenu);

            // A missing key in any page or sub-page makes getString throw a JSONException. The
            // catch below then binds the pages read so far.
            jsonObject = new JSONObject(offlineMenu);
            JSONArray data = jsonObject.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                CMSModel cmsModel = new CMSModel();
                L.e("");
                JSONObject ob = data.getJSONObject(i);
                cmsModel.menuId = ob.getString("id");
                cmsModel.page_title = ob.getString("page_title");
                cmsModel.page_name = ob.getString("page_name");
                cmsModel.page_content = ob.getString("page_content");
                cmsModel.page_link = ob.getString("page_link");

                if (ob.has("subpages")) {
                    JSONArray subPage = ob.getJSONArray("subpages");
                    for (int j = 0; j < subPage.length(); j++) {
                        CMSModel subModel = new CMSModel();
                        // ob is reused for the sub-page; the parent's fields were already read
                        // above, so only sub-page values are taken from it here.
                        ob = subPage.getJSONObject(j);
                        subModel.menuId = ob.getString("id");
                        subModel.page_title = ob.getString("page_title");
                        subModel.page_name = ob.getString("page_name");
                        subModel.page_content = ob.getString("page_content");
                        subModel.page_link = ob.getString("page_link");
                        cmsModel.subpage.add(subModel);
                        try {
                            if (AppConstant.isNetworkAvailable(getActivity())) {
                                // Each sub-page link is fetched on the shared pool and stored
                                // under its link, so it can be shown offline later.
                                new webViewOffline(subModel.page_link).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, subModel.page_link);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    if (AppConstant.isNetworkAvailable(getActivity())) {
                        // The parent page's own link is fetched the same way as its sub-pages,
                        // after them.
                        new webViewOffline(cmsModel.page_link).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmsModel.page_link);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                menuList.add(cmsModel);
            }
            L.e("");
            CMSModel contactus = new CMSModel();
            contactus.page_title = getContext().getResources().getString(R.string.contactus);
            menuList.add(contactus);
            // The update entry exists only when proceedAnyWay is false; onCMSItemClick uses the
            // same flag to pick which trailing index opens contact.
            if (!App.getInstance().proceedAnyWay) {
                CMSModel checkupdate = new CMSModel();
                checkupdate.page_title = getContext().getResources().getString(R.string.checkforupdate);
                menuList.add(checkupdate);
            }
            setData();
        } catch (JSONException e) {
            e.printStackTrace();
            setData();
        }
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode, ParseContent parseContent) {
        L.e("CMS Response ===> " + response);
        if (serviceCode == 5) {
            L.e("");
            if (parseContent.isStatusOk(response)) {
                L.e("");
                // Stored before parsing because setLoadMenu reads the menu back from preferences
                // rather than from this response.
                activity.preferenceHelper.putMenuList(response);
                setLoadMenu();
            }
        }
    }

    @Override
    public void onError() {
        // The menu then comes from the stored list, else the bundled one, as offline; nothing is
        // shown once the fragment is gone.
        if (getActivity() == null) {
            return;
        }
        setLoadMenu();
        L.e("Response menu error");
        // The message is anchored on the activity's content view, as the fragment's own view may
        // not be laid out yet.
        Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getResources().getString(R.string.nointernetconnection), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows one row per menu entry, each with a title, an arrow and a container of sub-page text
     * views created up front by the holder.
     */
    private class RecyclerDataAdapter extends
            RecyclerView.Adapter<RecyclerDataAdapter.MyViewHolder> {

        private ArrayList<CMSModel> parentDataItems;

        RecyclerDataAdapter(ArrayList<CMSModel> items) {
            this.parentDataItems = items;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_parent_child_listing, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            CMSModel parentItem = parentDataItems.get(position);
            holder.textView_parentName.setText(parentItem.page_title);
            holder.textView_parentName.setTag(position);
            holder.arrow.setTag(position);
            // menuList is the same list the adapter was built with in setData, so this matches
            // parentItem.subpage.
            int subPageSize = menuList.get(position).subpage.size();
            if (subPageSize > 0) {
                holder.arrow.setVisibility(View.VISIBLE);
            } else {
                holder.arrow.setVisibility(View.GONE);
            }
            // Holders carry as many child views as the largest sub-page list, so the extras beyond
            // this row's count are hidden. For 4 children and 2 sub-pages, children 2 and 3 are
            // hidden and 0 and 1 are filled.
            int childCount = holder.linearLayout_childItems.getChildCount();
            int sizeChild = parentItem.subpage.size();

            if (sizeChild < childCount) {
                for (int i = sizeChild; i < childCount; i++) {
                    holder.linearLayout_childItems.getChildAt(i).setVisibility(View.GONE);
                }
            }

            for (int i = 0; i < sizeChild; i++) {
                TextView txt = (TextView) holder.linearLayout_childItems.getChildAt(i);
                txt.setText(parentItem.subpage.get(i).page_title);
                // The tag is the sub-page index, read back in onClick together with positionLast
                // to find the sub-page.
                txt.setTag(i);
                txt.setVisibility(View.VISIBLE);
            }
            // A recycled holder may still show its children: they now belong to this row.
            holder.positionLast = position;
        }

        @Override
        public int getItemCount()
        {
            return parentDataItems.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            private TextView textView_parentName;
            private LinearLayout linearLayout_childItems;
            private ImageView arrow;
            /**
             * Row position this holder last served; -1 until the first bind.
             */
            int positionLast = -1;
            private Context context;

            MyViewHolder(View itemView)
            {
                super(itemView);
                context = itemView.getContext();
                textView_parentName = (TextView) itemView.findViewById(R.id.tv_parentName);
                arrow = (ImageView) itemView.findViewById(R.id.arrow);
                linearLayout_childItems = (LinearLayout) itemView.findViewById(R.id.ll_child_items);
                linearLayout_childItems.setVisibility(View.GONE);
                // Scans every entry for the longest sub-page list so that any row this holder is
                // later bound to has enough child views.
                int intMaxNoOfChild = 0;
                for (int i = 0; i < parentDataItems.size(); i++) {
                    int intMaxSizeTemp = parentDataItems.get(i).subpage.size();
                    if (intMaxSizeTemp > intMaxNoOfChild) intMaxNoOfChild = intMaxSizeTemp;
                }
                for (int i = 0; i < intMaxNoOfChild; i++) {
                    TextViewAvenirBlack txtvwChild = new TextViewAvenirBlack(context);
                    // Child ids run 0 to n-1; onClick treats any view whose id is neither the
                    // title's nor the arrow's as a child row.
                    txtvwChild.setId(i);
                    txtvwChild.setTvNormal(context);
                    txtvwChild.setTextSize(16);
                    txtvwChild.setPadding(15, 10, 15, 10);
                    txtvwChild.setTextColor(getActivity().getResources().getColor(R.color.white));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    txtvwChild.setOnClickListener(this);
                    linearLayout_childItems.addView(txtvwChild, params);
                }

                textView_parentName.setOnClickListener(this);
                arrow.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_parentName || v.getId() == R.id.arrow) {
                    L.e("");
                    // The tag holds the row position set in onBindViewHolder.
                    int position = Integer.parseInt(v.getTag().toString());
                    // Sub-page clicks below read this row position, which binding sets too.
                    positionLast = position;
                    // Entries without sub-pages open at once; entries with sub-pages only expand
                    // or collapse.
                    if (menuList.get(position).subpage.size() <= 0) {
                        onCMSItemClick(position, menuList.get(position));
                    }

                    if (linearLayout_childItems.getVisibility() == View.VISIBLE) {
                        linearLayout_childItems.setVisibility(View.GONE);
                        arrow.setImageResource(R.mipmap.up);
                    } else {
                        linearLayout_childItems.setVisibility(View.VISIBLE);
                        arrow.setImageResource(R.mipmap.down);
                    }

                } else {
                    L.e("");
                    int position = Integer.parseInt(v.getTag().toString());
                    // The row comes from positionLast and the sub-page from the child's tag; for
                    // row 2 and child tag 1 this opens menuList[2].subpage[1].
                    onCMSItemClick(positionLast, menuList.get(positionLast).subpage.get(position));
                }
            }

            /**
             * Maps a position to an action by the layout setLoadMenu builds. With proceedAnyWay
             * true and 2 pages the list is [usage, p1, p2, contact], count 4, so 3 opens contact;
             * with it false contact is count minus 2 and the last entry opens the update screen.
             */
            public void onCMSItemClick(int position, CMSModel cmsdata) {
                // The drawer is closed first, whatever the chosen action.
                activity.drawerLayout.closeDrawer(Gravity.RIGHT);
                if (App.getInstance().proceedAnyWay) {
                    if (position == 0) {
                        activity.launchChart();
                    } else if (position == recyclerDataAdapter.getItemCount() - 1) {
                        getContactUS();
                    } else {
                        // Sub-page clicks also pass their row position, so they land here or on
                        // the special indexes by the parent's position.
                        activity.faqFragment(cmsdata);
                    }
                } else {
                    if (position == 0) {
                        activity.launchChart();
                    } else if (position == recyclerDataAdapter.getItemCount() - 2) {
                        getContactUS();
                    } else if (position == recyclerDataAdapter.getItemCount() - 1) {
                        activity.bootFragment();

                    } else {
                        activity.faqFragment(cmsdata);
                    }
                }
            }
        }
    }

    // Downloads a page's source and stores it for offline viewing.
    private class webViewOffline extends AsyncTask<String, Void, String> {
        /**
         * Used both as the URL to read and as the key the page source is stored under.
         */
        String webkey;

        public webViewOffline(String webkey) {
            this.webkey = webkey;
        }

        @Override
        protected String doInBackground(String... params) {
            // Lines are joined with no separator, so the stored source loses its line breaks.
            String pageSource = "";
            try {
                URL url = new URL(webkey);
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                // The reader is closed by try-with-resources and the connection is disconnected in
                // finally, even when reading fails.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()))) {
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        pageSource += line;
                    }
                } finally {
                    httpUrlConnection.disconnect();
                }
                // Saved only after the whole page was read; a failed download leaves any earlier
                // stored copy in place.
                activity.preferenceHelper.putWebviewOffline(webkey, pageSource);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is null; the stored page source is the only outcome.
            return null;
        }
    }
}
