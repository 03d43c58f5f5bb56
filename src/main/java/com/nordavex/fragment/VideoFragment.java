/*
 * Lists videos fetched from a remote service and opens a chosen one in a video app or in the
 * browser. onCreateView connects a RecyclerView to a VideoAdapter backed by videoList, then starts
 * an HttpRequester with service code 4 and this fragment as the listener. onTaskCompleted parses
 * the response's data array into VideoModel entries, refills videoList in place and notifies the
 * adapter. onItemVideoClick reads the clicked entry's vid to build the intents, and onError shows
 * a Snackbar.
 */
package com.nordavex.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.activities.MainActivity;
import com.nordavex.adapter.VideoAdapter;
import com.nordavex.apputils.AsyncTaskCompleteListener;
import com.nordavex.apputils.HttpRequester;
import com.nordavex.apputils.L;
import com.nordavex.apputils.ParseContent;
import com.nordavex.model.VideoModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment implements VideoAdapter.ItemClickListener,AsyncTaskCompleteListener {

    public RecyclerView rvVideo;
    public LinearLayoutManager mLayoutManager;
    public VideoAdapter mAdapter;
    public MainActivity activity;
    /**
     * The same list object is handed to mAdapter, and this class clears and refills it in place
     * rather than assigning a new list, so the adapter sees each update after
     * notifyDataSetChanged.
     */
    public ArrayList<VideoModel> videoList=new ArrayList<>();

    public VideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);
        App.screen=App.SCREEN.VIDEO;
        activity= (MainActivity) getActivity();
        activity.imgbattery.setVisibility(View.GONE);
        activity.llleft.setVisibility(View.VISIBLE);
        rvVideo= (RecyclerView) rootView.findViewById(R.id.rvVideo);
        mAdapter = new VideoAdapter(videoList,getActivity());
        mAdapter.setClickListener(VideoFragment.this);
        mLayoutManager = new LinearLayoutManager(getActivity());
        rvVideo.setLayoutManager(mLayoutManager);
        rvVideo.setItemAnimator(new DefaultItemAnimator());
        rvVideo.setAdapter(mAdapter);

        Map<String,String> map=new HashMap<>();
        map.put("url","https://app.sample-vendor.example/API3.0/get_youtube_video_list.php?");
        // The code 4 comes back as serviceCode in onTaskCompleted, which acts on no other value.
        new HttpRequester(getActivity(),map,4,true,this);

        return rootView;
    }

    @Override
    public void onItemVideoClick(View view, int position) {

        // position indexes videoList directly, which matches the adapter's rows because the
        // adapter was built on this same list.
        String vId=videoList.get(position).vid;
        L.e("ID::"+vId);
        // The first intent uses the vnd.youtube scheme. If no installed app handles it,
        // startActivity throws ActivityNotFoundException and the catch opens a web address for the
        // same id instead.
        final Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + vId));
        final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + vId));
        try {
            L.e("ID::"+vId);
            startActivity(appIntent);
        } catch (final ActivityNotFoundException e) {
            L.e("ID::"+vId);
            startActivity(webIntent);
        }
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode, ParseContent parseContent) {
        switch (serviceCode){
            case 4:
                // A response that fails the status check is ignored, and the current list stays as
                // it was.
                if (parseContent.isStatusOk(response)) {
                    try {
                        JSONObject jsonObjchilds = new JSONObject(response);
                        JSONArray jsonArray=jsonObjchilds.getJSONArray("data");
                        // If data is missing, getJSONArray throws before this clear and the old
                        // entries stay. A failure inside the loop happens after the clear.
                        videoList.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jobj = jsonArray.getJSONObject(i);
                            VideoModel model=new VideoModel();
                            model.id=jobj.getString("id");
                            model.title=jobj.getString("video_title");
                            model.videourl=jobj.getString("video_link");
                            String vid=model.videourl;
                            // The id is the text after "v=". For a link ending in watch?v=abc123,
                            // the split gives the part before and abc123, so vid becomes abc123. A
                            // link without "v=" keeps vid as the empty default.
                            if(vid.contains("v=")) {
                                String k[] = vid.split("v=");
                                model.vid = k[1];
                            }
                            // The thumbnail address is built from vid even when vid stayed empty.
                            model.imgurl="http://img.youtube.com/vi/"+model.vid+"/0.jpg";
                            videoList.add(model);
                        }
                        mAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The entries read before the bad one are shown.
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    @Override
    public void onError() {
        // This message is shown for any request failure while the fragment is still attached.
        if (getActivity() != null) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), getActivity().getResources().getString(R.string.nointernetconnection), Snackbar.LENGTH_LONG).show();
        }
    }
}
