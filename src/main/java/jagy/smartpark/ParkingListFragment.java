/*
 * Builds and refreshes a list page that shows one of three data sets held by MainActivity, chosen
 * by its detailType: parkings (0), restaurants (1) or petrol stations (2). onComplete is run from
 * onActivityCreated and can also be called as the Callback method. It binds a ParkingListAdapter
 * to the chosen list, wires the header buttons to sort that same MainActivity list in place and
 * redraw, and shows a full-size error panel when the list is empty. onCreateView picks a layout
 * with or without a banner ad and starts loading it, and onPause and onResume forward to that
 * banner. The attached activity must implement OnListFragmentInteractionListener, which each
 * adapter receives for item selections, and setUserVisibleHint counts page showings to decide when
 * to show an interstitial ad.
 */
package jagy.smartpark;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import jagy.smartpark.ParkingClasses.AddressComparator;
import jagy.smartpark.ParkingClasses.ItemLocation;
import jagy.smartpark.ParkingClasses.ItemNameComparator;
import jagy.smartpark.ParkingClasses.ItemTitleComparator;
import jagy.smartpark.ParkingClasses.ParkingLocation;
import jagy.smartpark.ParkingClasses.DistanceComparator;
import jagy.smartpark.ParkingClasses.PetrolPriceComparator;
import jagy.smartpark.ParkingClasses.RateComparator;

import java.util.Collections;

/**
 * A fragment representing a list of Items.
 */
public class ParkingListFragment extends Fragment implements Callback{

    /**
     * Set in onAttach and cleared in onDetach, then handed to every adapter that onComplete
     * builds, so an adapter built while detached receives null.
     */
    private OnListFragmentInteractionListener listener;
    /**
     * Assigned only when the ad layout is inflated and null otherwise, which is why onPause and
     * onResume check it before forwarding.
     */
    private AdView adView;
    /**
     * Kept from onCreateView so that onComplete can look up views later; onComplete does nothing
     * while it is still null.
     */
    private View rootView;
    /**
     * Looked up again on each onComplete call and hidden or shown by changing its layout size, not
     * its visibility.
     */
    private RelativeLayout errorView;
    private int listMode = 1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ParkingListFragment() {

    }

    /**
     * Attaches an empty argument Bundle; no arguments are read anywhere in this class.
     */
    @SuppressWarnings("unused")
    public static ParkingListFragment newInstance() {
        ParkingListFragment fragment = new ParkingListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The whole body sits inside a try for NullPointerException, so any null met on the way, such
     * as getActivity() while detached, a missing view or a null MainActivity list, falls through
     * to the catch, which shows the error panel.
     */
    @Override
    public void onComplete() {

        try {

            if (this.rootView != null) {
                // The blank-list message is set before the mode is known, so the same text is used
                // for all three data sets.
                errorView = (RelativeLayout) rootView.findViewById(R.id.error_view);

                ((TextView) rootView.findViewById(R.id.blank_error)).setText(R.string.list_blank_error);

                final RecyclerView list = (RecyclerView) rootView.findViewById(R.id.list);
                final Context context = list.getContext();
                // A new LinearLayoutManager replaces any earlier one on every refresh.
                list.setLayoutManager(new LinearLayoutManager(context));

                // The header buttons are given new labels and listeners for each mode. Each
                // listener sorts the MainActivity list in place and then calls
                // notifyDataSetChanged so the rows redraw in the new order.
                final Button cost = (Button) rootView.findViewById(R.id.list_cost),
                        dist = (Button) rootView.findViewById(R.id.list_dist),
                        name = (Button) rootView.findViewById(R.id.list_name),
                        capacity = (Button) rootView.findViewById(R.id.list_capacity);
                final RelativeLayout cap_holder = (RelativeLayout) rootView.findViewById(R.id.list_capacity_holder);

                // Values of detailType other than 0, 1 or 2 match no case, leaving the list,
                // buttons and error panel exactly as they were.
                switch (((MainActivity) getActivity()).detailType) {

                    case 0:

                        capacity.setVisibility(View.VISIBLE);
                        cap_holder.setVisibility(View.VISIBLE);
                        // On an empty list no adapter is set, so the buttons keep whatever
                        // listeners an earlier refresh gave them.
                        if (((MainActivity) getActivity()).filteredParkings.size() != 0) {
                            list.setAdapter(new ParkingListAdapter(((MainActivity) getActivity()).filteredParkings, listener));

                            cost.setText(SmartPark.getAppContext().getString(R.string.cost));
                            cost.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The cost button uses the natural ordering of the parking
                                    // items, i.e. their own compareTo.
                                    Collections.sort(((MainActivity) getActivity()).filteredParkings);
                                    list.getAdapter().notifyDataSetChanged();
                                }
                            });

                            // Only the listener changes here; the distance button keeps the label
                            // it has from the layout.
                            dist.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Collections.sort(((MainActivity) getActivity()).filteredParkings, new DistanceComparator());
                                    list.getAdapter().notifyDataSetChanged();
                                }
                            });

                            name.setText(getString(R.string.name));
                            name.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Collections.sort(((MainActivity) getActivity()).filteredParkings, new AddressComparator());
                                    list.getAdapter().notifyDataSetChanged();
                                }
                            });

                            // Capacity sorting exists only in mode 0, which is why the capacity
                            // button and its holder are hidden in the other modes.
                            capacity.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Collections.sort(((MainActivity) getActivity()).filteredParkings, new RateComparator());
                                    list.getAdapter().notifyDataSetChanged();
                                }
                            });

                            // listPopulated marks freshly loaded data. The list scrolls to the top
                            // once and the flag is then cleared, so later refreshes keep the
                            // user's scroll position.
                            if (((MainActivity) getActivity()).listPopulated) {
                                list.smoothScrollToPosition(0);
                                ((MainActivity) getActivity()).listPopulated = false;
                            }
                            // A 0 by 0 size hides the error panel while it stays in the layout.
                            errorView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                        }
                        else {
                            // A full-size error panel covers the whole list area.
                            errorView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
                        }

                        break;

                    // Restaurants use the adapter constructor that takes a mode number and the
                    // shared iconBitmaps.
                    case 1:
                        cap_holder.setVisibility(View.GONE);
                        capacity.setVisibility(View.GONE);
                        if (((MainActivity) getActivity()).restaurants.size() != 0) {
                            list.setAdapter(new ParkingListAdapter(1, ((MainActivity) getActivity()).iconBitmaps, ((MainActivity) getActivity()).restaurants, listener));
                            // In this mode the first button is relabelled logo and sorts by item
                            // name instead of cost.
                            cost.setText(SmartPark.getAppContext().getString(R.string.logo));
                            cost.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Collections.sort(((MainActivity) getActivity()).restaurants, new ItemNameComparator());
                                    list.getAdapter().notifyDataSetChanged();
                                }
                            });

                            dist.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Here the distance button uses the items' natural ordering,
                                    // while mode 0 uses DistanceComparator.
                                    Collections.sort(((MainActivity) getActivity()).restaurants);
                                    list.getAdapter().notifyDataSetChanged();
                                }
                            });

                            name.setText(getString(R.string.name));
                            name.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Collections.sort(((MainActivity) getActivity()).restaurants, new ItemTitleComparator());
                                    list.getAdapter().notifyDataSetChanged();
                                }
                            });

                            if (((MainActivity) getActivity()).listPopulated) {
                                list.smoothScrollToPosition(0);
                                ((MainActivity) getActivity()).listPopulated = false;
                            }
                            errorView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                        }
                        else {
                            errorView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        }

                        break;

                    // Petrol stations are handled like restaurants, except that the name button
                    // sorts by price.
                    case 2:
                        cap_holder.setVisibility(View.GONE);
                        capacity.setVisibility(View.GONE);
                        if (((MainActivity) getActivity()).petrolStations.size() != 0) {
                            list.setAdapter(new ParkingListAdapter(2, ((MainActivity) getActivity()).iconBitmaps, ((MainActivity) getActivity()).petrolStations, listener));
                            cost.setText(SmartPark.getAppContext().getString(R.string.logo));
                            cost.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Collections.sort(((MainActivity) getActivity()).petrolStations, new ItemNameComparator());
                                    list.getAdapter().notifyDataSetChanged();
                                }
                            });

                            dist.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Collections.sort(((MainActivity) getActivity()).petrolStations);
                                    list.getAdapter().notifyDataSetChanged();
                                }
                            });

                            // The label changes to name_price to match the price sort below.
                            name.setText(getString(R.string.name_price));
                            name.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Collections.sort(((MainActivity) getActivity()).petrolStations, new PetrolPriceComparator());
                                    list.getAdapter().notifyDataSetChanged();
                                }
                            });

                            if (((MainActivity) getActivity()).listPopulated) {
                                list.smoothScrollToPosition(0);
                                ((MainActivity) getActivity()).listPopulated = false;
                            }
                            errorView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                        }
                        else {
                            errorView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        }

                        break;
                }
            }

        } catch (NullPointerException e) {

            // Only the error panel is shown here; any adapter or listeners set before the
            // exception stay in place.
            if (rootView != null) {
                errorView = (RelativeLayout) rootView.findViewById(R.id.error_view);

                ((TextView) rootView.findViewById(R.id.blank_error)).setText(R.string.list_blank_error);
                errorView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * onComplete runs before super, and it depends on rootView having been created in
     * onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        this.onComplete();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that lacks the interface throws at once, so a missing listener
        // fails at attach time and not on the first tap.
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The layout choice and the ad loading below both use the same two MainActivity flags, so a
     * banner is requested only when the ad layout was inflated.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The ad layout is used only when both showAds and showBannerAds are true.
        rootView = inflater.inflate(
                (((MainActivity) getActivity()).showAds && ((MainActivity) getActivity()).showBannerAds) ?
                        R.layout.fragment_parking_list : R.layout.fragment_parking_list_adfree, container, false
        );

        if (((MainActivity) getActivity()).showAds && ((MainActivity) getActivity()).showBannerAds) {

            adView = (AdView) rootView.findViewById(R.id.list_ad_view);
            // The ad listener's methods are empty, so nothing on this page reacts when the banner
            // loads or fails.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("1F7E1B4AD19C6B87C8BB799362A72512").build();
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(int i) {

                }	});
            // Start loading the ad
            adView.loadAd(adRequest);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        // The listener is cleared after super so that the activity is not held once the fragment
        // leaves it.
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume, so it runs
        // only while the fragment is resumed.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    /**
     * Each time the page becomes visible to an attached fragment and ads are on, MainActivity's
     * shared adPageCount goes up by one.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager may mark the page visible before the fragment is attached.
        if (isVisibleToUser && getActivity() != null) {

            ((MainActivity) getActivity()).logDebug("#### LIST PAGE VISIBLE");
            if (((MainActivity) getActivity()).showAds) {
                ((MainActivity) getActivity()).adPageCount++;
                // With interstitialInterval 3 the count check passes on the 3rd, 6th and 9th
                // showing, and only then if isLoaded() is also true. interstitialInterval must not
                // be 0, or the modulo throws ArithmeticException.
                if (((MainActivity) getActivity()).interstitialAd.isLoaded() && (((MainActivity) getActivity()).adPageCount % ((MainActivity) getActivity()).interstitialInterval == 0)) {
                    ((MainActivity) getActivity()).interstitialAd.show();
                }
            }
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called with the tapped parking item from the mode-0 list.
         */
        void onParkingLocationSelected(ParkingLocation item);
        /**
         * Carries the tapped restaurant or petrol station together with a mode number that tells
         * them apart.
         */
        void onItemLocationSelected(ItemLocation item, int mode);
    }
}
