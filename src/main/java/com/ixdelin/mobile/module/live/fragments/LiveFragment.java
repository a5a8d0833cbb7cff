/*
 * Host list screen. onCreateView inflates the layout, and onViewCreated wires the search action to
 * SearchActivity, binds HostAdapter to the fragment's hosts list and starts one searchHosts
 * request for the first twenty hosts with an empty keyword. The adapter and the row-click listener
 * both read that same list. Tapping a row starts RoomActivity with the tapped Host under the key
 * "intent_key_host". setFullScreen shows or hides the toolbar.
 */
package com.ixdelin.mobile.module.live.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.util.ImageLoader;
import com.ixdelin.mobile.module.common.util.ImageUrlUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.activities.RoomActivity;
import com.ixdelin.mobile.module.live.activities.SearchActivity;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: a toolbar with a search action and the list of hosts; a tap opens the room.
 * The hosting activity makes the toolbar its action bar.
 */
public class LiveFragment extends Fragment {
    /**
     * Shared by HostAdapter and the click listener. It is final, so its contents change only
     * through clear and addAll in onSuccess.
     */
    private final List<Host> hosts = new ArrayList<>();
    /**
     * Null until onViewCreated runs, which setFullScreen checks for.
     */
    private View toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mlive_fragment_live, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        view.findViewById(R.id.live_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });

        final HostAdapter adapter = new HostAdapter();
        final TextView emptyView = view.findViewById(R.id.live_host_empty);
        ListView listView = view.findViewById(R.id.live_host_list);
        listView.setAdapter(adapter);
        // The empty view shows whenever the list has no rows, which includes the time while the
        // request is still loading.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), RoomActivity.class);
                // putExtra accepts the Host only because it is Parcelable or Serializable. The
                // receiver must read it back under the same key.
                intent.putExtra("intent_key_host", hosts.get(position));
                startActivity(intent);
            }
        });

        // Runs each time the view is created, for example when the fragment returns from the back
        // stack. It asks for offset 0 and limit 20, so at most twenty hosts are listed and there
        // is no further paging.
        LiveApiClient.getInstance().searchHosts(0, 20, "", new ApiCallbacks.ResultListener<MaxResponse<Host>>() {
            @Override
            public void onSuccess(MaxResponse<Host> result) {
                // Clearing first makes a repeated load replace the list rather than append to it.
                // A null result, or null results, leaves the list empty.
                hosts.clear();
                if (result != null && result.getResults() != null) {
                    hosts.addAll(result.getResults());
                }
                // The empty text is set only after an answer arrives, so it reads as empty only
                // when the server returned no hosts.
                emptyView.setText(R.string.mlive_live_empty);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                // The list is left unchanged, so the failure text is visible only while no hosts
                // are shown.
                emptyView.setText(R.string.mlive_live_load_failed);
            }
        });
    }

    /**
     * The toolbar is hidden while full screen.
     */
    public void setFullScreen(boolean full) {
        // Calls made before the view exists are ignored, and the requested state is not kept for
        // later.
        if (toolbar != null) {
            toolbar.setVisibility(full ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * An inner class, so it reads the fragment's hosts list directly and always lists its current
     * contents.
     */
    private class HostAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return hosts.size();
        }

        @Override
        public Object getItem(int position) {
            return hosts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mlive_item_live_host, parent, false);
            }
            Host host = hosts.get(position);
            ImageView icon = convertView.findViewById(R.id.live_host_icon);
            // Requests a 45 by 45 thumbnail cropped to a circle. The ic_user mipmap shows while
            // the image loads and user_bg shows when it fails.
            ImageLoader.with(parent.getContext()).load(ImageUrlUtils.getThumbnailUrl(parent.getContext(), host.getIcon(), 45, 45))
                    .placeholder(R.mipmap.ic_user).error(R.mipmap.user_bg).circleCrop().into(icon);
            ((TextView) convertView.findViewById(R.id.live_host_name)).setText(host.getName());
            ((TextView) convertView.findViewById(R.id.live_host_room_title)).setText(host.getRoomTitle());
            return convertView;
        }
    }
}
