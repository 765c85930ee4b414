/*
 * Shows the detail page for one selected place: a parking lot for types 0 and 3, a restaurant for
 * type 1 or a petrol station for type 2. onCreate reads the type and the matching Parcelable place
 * from the arguments, plus an icon bitmap for types 1 and 2. onCreateView then picks an ad or
 * ad-free layout, counts the page for interstitial ads and wires the buttons according to the
 * type, with the list filled by a ParkingDetailsAdapter built from the place and the host
 * listener. Selecting, routing and reporting availability or a petrol price go back through the
 * host cast to MainActivity, and most of these actions first pop this page off the back stack.
 * When a banner AdView exists, it follows the fragment's pause, resume and view-destroy calls.
 */
package jagy.smartpark;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;

import jagy.smartpark.ParkingClasses.AvailabilityStatus;
import jagy.smartpark.ParkingClasses.ParkingLocation;
import jagy.smartpark.ParkingClasses.PetrolLocation;
import jagy.smartpark.ParkingClasses.RestaurantLocation;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * interface.
 */
public class DetailsFragment extends Fragment {

    /**
     * Set from the host in onAttach and cleared in onDetach. It is passed to each
     * ParkingDetailsAdapter built in onCreateView.
     */
    private OnDetailsFragmentInteractionListener listener;
    /**
     * Chooses which place field gets filled and how the view is wired. It stays 0 when there are
     * no arguments, and Bundle.getInt also returns 0 when the type key is missing.
     */
    private int type = 0;
    /**
     * A decoded icon that becomes the top button's background on restaurant and petrol pages. It
     * is not read for parking types.
     */
    private Bitmap itemIcon;
    /**
     * onCreate fills only the one place field that matches type, and the others stay null.
     */
    private ParkingLocation parking;
    private RestaurantLocation restaurant;
    private PetrolLocation petrol;
    /**
     * Assigned only when a banner is shown, which is why the lifecycle methods below check it for
     * null.
     */
    private AdView adView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Beyond this interface, onCreateView and its click handlers cast getActivity() to
        // MainActivity, so the host must be both.
        if (context instanceof OnDetailsFragmentInteractionListener) {
            listener = (OnDetailsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDetailsFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            type = bundle.getInt("type");
            // The keys must match the ones the caller put in the arguments. An unknown type leaves
            // all three place fields null.
            switch (type) {
                case 0:
                case 3:
                    this.parking = bundle.getParcelable("selected_parking");
                    break;
                case 1:
                    this.itemIcon = bundle.getParcelable("item_icon");
                    this.restaurant = bundle.getParcelable("selected_restaurant");
                    break;
                case 2:
                    this.itemIcon = bundle.getParcelable("item_icon");
                    this.petrol = bundle.getParcelable("selected_petrol");
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        int layout = R.layout.fragment_details_list;
        // The ad layout is used only when showAds and showBannerAds are both true; otherwise the
        // ad-free layout is inflated.
        if (!((MainActivity) getActivity()).showAds || !((MainActivity) this.getActivity()).showBannerAds) {
            layout = R.layout.fragment_details_list_adfree;
        }

        View view = inflater.inflate(layout, container, false);

        // adPageCount goes up by one each time this view is created while showAds is on, and that
        // includes recreation after returning from the back stack.
        if (((MainActivity) getActivity()).showAds) {
            ((MainActivity) getActivity()).adPageCount++;
            // interstitialAd.show() runs only when interstitialAd.isLoaded() holds and the counter
            // is a multiple of interstitialInterval. With an interval of 3 that is the 3rd, 6th and
            // so on. interstitialInterval must be nonzero, since modulo by zero throws.
            if (((MainActivity) getActivity()).interstitialAd.isLoaded() && ((MainActivity) getActivity()).adPageCount % ((MainActivity) getActivity()).interstitialInterval == 0) {
                ((MainActivity) getActivity()).interstitialAd.show();
            }

            // Here showAds and showBannerAds are both true, which is the same condition that
            // chose the ad layout, so details_ad_view is looked up only in that layout.
            if (((MainActivity) this.getActivity()).showBannerAds) {
                adView = (AdView) view.findViewById(R.id.details_ad_view);
                // A new request is built for each created view, and the fixed id marks one device
                // as a test device for the ad SDK.
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("1F40F86422AF7A3B551A55B64C7B0DD5").build();
                if (((MainActivity) getActivity()).showAds) {
                    adView.loadAd(adRequest);
                }
            }
        }


        // Each branch of the switch below sets an adapter on this list for its place type.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.details_list);
        final Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        Button back = (Button) view.findViewById(R.id.details_back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Popping the back stack removes this page and brings back the screen that was
                // shown before it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        final RelativeLayout layoutField = (RelativeLayout) view.findViewById(R.id.details_list_layout);
        final Button availibilityButton = (Button) view.findViewById(R.id.details_availability_button);
        final TextView availabilityText = (TextView) view.findViewById(R.id.details_availability_text);
        final Button petrolPriceButton = (Button) view.findViewById(R.id.details_petrol_price_button);

        Button selectButton = (Button) view.findViewById(R.id.details_selectbutton);
        Button routeButton = (Button) view.findViewById(R.id.details_routebutton);

        switch (type) {
            case 0:
            case 3:
                // Type 3 is the booking form of a parking page: availability reporting is hidden,
                // and the select button books the lot instead of choosing it.
                if (type==3) {
                    availibilityButton.setVisibility(View.GONE);
                }


                if (type == 3) {
                    selectButton.setText(SmartPark.getAppContext().getString(R.string.book_this_parking));
                    selectButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            ((MainActivity) getActivity()).selectedParking = parking;
                            // The chosen parking is already stored on MainActivity at this point,
                            // so the booking flow that navigateByLoginState starts with NAV_BOOK
                            // can read it after this page is gone.
                            getActivity().getSupportFragmentManager().popBackStack();
                            ((MainActivity) getActivity()).navigateByLoginState(MainActivity.NAV_BOOK);
                        }
                    });
                } else {
                    selectButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            ((MainActivity) getActivity()).selectedParking = parking;
                            // Stores the parking on the host, leaves this page and switches the
                            // host to page 2.
                            getActivity().getSupportFragmentManager().popBackStack();
                            ((MainActivity) getActivity()).setPage(2);
                        }
                    });
                }

                recyclerView.setAdapter(new ParkingDetailsAdapter(parking, listener));
                (routeButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Leaves this page, asks the host to draw a route to the lot's latitude
                        // and longitude with the flag set to false, and then switches to page 1.
                        getActivity().getSupportFragmentManager().popBackStack();
                        ((MainActivity) getActivity()).drawRoute(new LatLng(parking.location.getLatitude(), parking.location.getLongitude()), false);
                        ((MainActivity) getActivity()).setPage(1);
                    }
                });

                availibilityButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Reporting is allowed only when isNearLocation accepts the lot's location
                        // with a radius argument of 500, where the petrol price button uses 2000.
                        // Otherwise the your_location_needs message is shown.
                        if (((MainActivity) getActivity()).isNearLocation(parking.location, 500)) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.parking_status))
                                    .setMessage(context.getString(R.string.please_update_the_status_of_this_parking))
                                    .setNegativeButton(context.getString(R.string.available), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            // The button background changes to the empty style
                                            // before the upload runs, so it shows the user's own
                                            // report. Status values are sent as ordinal plus one,
                                            // so the first enum constant would be sent as 1.
                                            availibilityButton.setBackgroundResource(R.drawable.button_background_empty_xml);
                                            ((MainActivity) getActivity()).uploadAvailability(AvailabilityStatus.Available.ordinal() + 1, parking);
                                        }
                                    })
                                    .setPositiveButton(context.getString(R.string.full_lot), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            // Works like the Available button, but it uses the
                                            // full background and uploads Full.ordinal() + 1.
                                            availibilityButton.setBackgroundResource(R.drawable.button_background_full_xml);
                                            ((MainActivity) getActivity()).uploadAvailability(AvailabilityStatus.Full.ordinal() + 1, parking);
                                        }
                                    })
                                    .setNeutralButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                                        // Cancel only closes the dialog and uploads nothing.
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert);
                            alertDialog.show();
                        } else {
                            ((MainActivity) getActivity()).showMessage(SmartPark.getAppContext().getString(R.string.your_location_needs), false);
                        }
                    }

                });

                // Formats the status time as a short weekday in brackets followed by a 24-hour
                // clock. For example, a Monday at 14:05 in an English locale gives "(Mon) 14:05",
                // and timeString becomes a space, the as_of text, another space and that stamp.
                org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("(EEE) HH:mm");
                String timeString = "";
                // Any exception while building the stamp, such as a null statusTime, leaves
                // timeString empty, so the status text is shown without a time.
                try {
                    timeString = " " + SmartPark.getAppContext().getString(R.string.as_of) + " " + parking.statusTime.toString(formatter);
                } catch (IllegalArgumentException ignored) {
                } catch (Exception ignored) {
                }
                // Each status sets both the label and the frame colour: blue for Unknown, green
                // for Available, orange for Limited and red for Full.
                switch (parking.currentStatus()) {
                    case Unknown:
                        availabilityText.setText(context.getString(R.string.no_availability_update) + timeString);
                        layoutField.setBackgroundResource(R.drawable.frame_background_blue_xml);
                        break;
                    case Available:
                        availabilityText.setText(context.getString(R.string.parking_available) + timeString);
                        layoutField.setBackgroundResource(R.drawable.frame_background_green_xml);
                        break;
                    case Limited:
                        availabilityText.setText(context.getString(R.string.parking_limited) + timeString);
                        layoutField.setBackgroundResource(R.drawable.frame_background_orange_xml);
                        break;
                    case Full:
                        availabilityText.setText(context.getString(R.string.parking_full) + timeString);
                        layoutField.setBackgroundResource(R.drawable.frame_background_red_xml);
                        break;
                }

                // Price entry applies only to petrol pages.
                petrolPriceButton.setVisibility(View.GONE);

                break;
            // On restaurant pages the availability button only shows the passed icon and gets no
            // click handler, the text shows the restaurant's name, and the select button is
            // hidden.
            case 1:
                (availibilityButton).setBackground(new BitmapDrawable(getResources(), itemIcon));
                availabilityText.setText(restaurant.name);

                selectButton.setVisibility(View.GONE);
                recyclerView.setAdapter(new ParkingDetailsAdapter(restaurant, listener));
                layoutField.setBackgroundResource(R.drawable.frame_background_purple_xml);

                routeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        ((MainActivity) getActivity()).drawRoute(new LatLng(restaurant.location.getLatitude(), restaurant.location.getLongitude()), false);
                        ((MainActivity) getActivity()).setPage(1);
                    }
                });

                petrolPriceButton.setVisibility(View.GONE);
                break;
            case 2:
                (availibilityButton).setBackground(new BitmapDrawable(getResources(), itemIcon));
                availabilityText.setText(SmartPark.getAppContext().getString(R.string.regular_price));

                // A gasPrice of 0 counts as no known price, so the button asks for input instead
                // of showing 0.0.
                if (petrol.gasPrice != 0) {
                    petrolPriceButton.setText(String.valueOf(petrol.gasPrice));
                } else {
                    petrolPriceButton.setText(SmartPark.getAppContext().getString(R.string.please_input));
                }

                petrolPriceButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Price entry needs isNearLocation to accept the station's location with a
                        // radius argument of 2000, and otherwise the gas version of the location
                        // message is shown.
                        if (((MainActivity) getActivity()).isNearLocation(petrol.location, 2000)) {
                            final EditText text = new EditText(SmartPark.getAppContext());
                            // Input is capped at three characters and uses the number input type,
                            // so typed entries are whole numbers up to 999.
                            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                            text.setTextColor(ContextCompat.getColor(SmartPark.getAppContext(), R.color.colorBlack));
                            text.setInputType(InputType.TYPE_CLASS_NUMBER);

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.regular_price))
                                    .setMessage(context.getString(R.string.if_you_are_at_the_petrol))
                                    .setPositiveButton(context.getString(R.string.send), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // For example, "145" parses to 145.0, which is
                                                // stored on the place, shown as "145.0" and uploaded
                                                // with the station id. An empty field throws
                                                // NumberFormatException and shows the
                                                // incorrect-price message, while 0 parses but fails
                                                // the check below and is dropped without any
                                                // message.
                                                Double price = Double.parseDouble(text.getText().toString());
                                                if (price > 0) {
                                                    petrol.gasPrice = price;
                                                    petrolPriceButton.setText(String.valueOf(price));
                                                    ((MainActivity) getActivity()).uploadPetrolPrice(petrol.id, price);
                                                }
                                            } catch (NumberFormatException error) {
                                                ((MainActivity) getActivity()).showMessage(SmartPark.getAppContext().getString(R.string.incorrect_price_input), true);
                                            }
                                        }
                                    })
                                    .setNeutralButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setView(text, 200, 0, 200, 0);
                            alertDialog.show();
                        } else {
                            ((MainActivity) getActivity()).showMessage(SmartPark.getAppContext().getString(R.string.your_location_needs_gas), false);
                        }
                    }
                });

                selectButton.setVisibility(View.GONE);
                // Petrol details use the same adapter type, built with the petrol place.
                recyclerView.setAdapter(new ParkingDetailsAdapter(petrol, listener));
                layoutField.setBackgroundResource(R.drawable.frame_background_purple_xml);
                routeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        ((MainActivity) getActivity()).drawRoute(new LatLng(petrol.location.getLatitude(), petrol.location.getLongitude()), false);
                        ((MainActivity) getActivity()).setPage(1);
                    }
                });
                break;
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment keeps no reference to the host after detaching.
        listener = null;
    }

    @Override
    public void onPause() {
        // The ad pauses before the fragment does and resumes after it. adView is null on ad-free
        // pages, so these calls are skipped there.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroyView() {
        // The ad is destroyed together with the view, because each run of onCreateView looks up a
        // new AdView from the new layout.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroyView();
    }

    /**
     * The host must implement this, or onAttach throws. The listener is handed to each details
     * adapter that onCreateView builds.
     */
    public interface OnDetailsFragmentInteractionListener {
        void onParkingAction(int action, ParkingLocation parking);
    }
}
