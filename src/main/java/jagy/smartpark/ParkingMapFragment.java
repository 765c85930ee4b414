/*
 * Hosts a MapView built in code and draws the host MainActivity's data on it. The map arrives
 * asynchronously in onMapReady, which stores it and runs onComplete. onComplete is also this
 * class's Callback entry, so other code can ask for a redraw; it returns early until both the map
 * and the activity exist. Each redraw clears the map, moves the camera to the search point, adds
 * markers for the activity's detailType, and adds the saved route again. Each marker carries its
 * item as a tag, which onInfoWindowClick reads back to open that item's details.
 */
package jagy.smartpark;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import jagy.smartpark.ParkingClasses.AvailabilityStatus;
import jagy.smartpark.ParkingClasses.ItemLocation;
import jagy.smartpark.ParkingClasses.ParkingLocation;
import jagy.smartpark.ParkingClasses.SmartParkLocation;

import java.util.ArrayList;

/**
 * The map page: a marker for each item of the current mode, and the route drawn to one of them.
 */
public class ParkingMapFragment extends Fragment
        implements Callback, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Null until onMapReady; onComplete and drawRoute check it before drawing.
     */
    public GoogleMap map;
    private MapView mapView;
    /**
     * The route is kept as options, not as a drawn line, because map.clear() removes drawn lines;
     * every redraw adds it again.
     */
    private PolylineOptions route;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getContext());
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return mapView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnInfoWindowClickListener(this);
        // This first redraw also draws a route saved by drawRoute before the map was ready.
        onComplete();
    }

    /**
     * Redraws the markers of the activity's current mode around its search point. Parkings get a
     * pin in their status colour, numbered by their place among the first four, and SmartPark
     * parkings their own icon.
     */
    @Override
    public void onComplete() {
        MainActivity activity = (MainActivity) getActivity();
        if (map == null || activity == null) {
            return;
        }
        // Clearing first stops markers from piling up over redraws. It also removes the route,
        // which is why the route is re-added at the end.
        map.clear();
        if (activity.searchLocation != null) {
            moveCamera(new LatLng(activity.searchLocation.getLatitude(), activity.searchLocation.getLongitude()));
        }
        switch (activity.detailType) {
            // Mode 0 draws the filtered parkings in list order; a detailType other than 0, 1 or 2
            // draws no markers, but the route is still drawn.
            case 0:
                for (int i = 0; i < activity.filteredParkings.size(); i++) {
                    ParkingLocation parking = activity.filteredParkings.get(i);
                    AvailabilityStatus status = parking.currentStatus();
                    // A plain parking's icon code is its status ordinal. A SmartPark parking uses
                    // 100 for Unknown and 101 plus the ordinal otherwise, so ordinal 2 gives 2 for
                    // a plain parking and 102 for a SmartPark one.
                    int icon = status.ordinal();
                    if (parking instanceof SmartParkLocation) {
                        icon = status == AvailabilityStatus.Unknown ? 100 : 101 + status.ordinal();
                    }
                    // Math.min(i, 3) gives the first three parkings the numbers 0 to 2, and the
                    // fourth and every later one the number 3.
                    addMarker(parking.location.getLatitude(), parking.location.getLongitude(), parking.name,
                            new MarkerOptions().icon(ParkingLocation.getMarkerIcon(icon, Math.min(i, 3))), parking);
                }
                break;
            case 1:
            case 2:
                // Restaurants are drawn in magenta and petrol stations in cyan. The colour is
                // passed as getMarkerIcon's first argument, with number 0.
                int colour = activity.detailType == 1 ? Color.MAGENTA : Color.CYAN;
                ArrayList<? extends ItemLocation> items = activity.detailType == 1 ? activity.restaurants : activity.petrolStations;
                for (ItemLocation item : items) {
                    addMarker(item.location.getLatitude(), item.location.getLongitude(), item.name,
                            new MarkerOptions().icon(ParkingLocation.getMarkerIcon(colour, 0)), item);
                }
                break;
        }
        if (route != null) {
            map.addPolyline(route);
        }
    }

    private void addMarker(double latitude, double longitude, String title, MarkerOptions options, Object item) {
        Marker marker = map.addMarker(options.position(new LatLng(latitude, longitude)).title(title));
        // onInfoWindowClick reads this tag back and tells parkings from other items by the tag's
        // type.
        marker.setTag(item);
    }

    private void moveCamera(LatLng target) {
        // Zoom is fixed at 15 both for the search point and for a route's end.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(target).zoom(15).build()));
    }

    /**
     * Draws a line from one point to another in place of the last one, kept through later
     * redraws, and unless keepCamera is set looks at its end.
     */
    public void drawRoute(LatLng from, LatLng to, boolean keepCamera) {
        // The new options replace the old ones, so only one route is ever drawn.
        route = new PolylineOptions().add(from, to).color(Color.BLUE);
        // With no map yet, the route is only stored. onMapReady draws it later, but the camera
        // does not move to its end then.
        if (map != null) {
            // onComplete moves the camera to the search point, so moving to the route's end has to
            // come after it to take effect.
            onComplete();
            if (!keepCamera) {
                moveCamera(to);
            }
        }
    }

    /**
     * Tapping a marker's info window opens the details of its item.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        MainActivity activity = (MainActivity) getActivity();
        // ParkingLocation is tested before ItemLocation, so a parking tag always goes to
        // onParkingLocationSelected. A null tag matches neither test and does nothing.
        if (marker.getTag() instanceof ParkingLocation) {
            activity.onParkingLocationSelected((ParkingLocation) marker.getTag());
        } else if (marker.getTag() instanceof ItemLocation) {
            activity.onItemLocationSelected((ItemLocation) marker.getTag(), activity.detailType);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the host's lifecycle calls passed on to it; onCreate is passed on in
        // onCreateView.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    /**
     * What the account drawer's rows read and do.
     */
    public interface AccountDetailsListener {
        /**
         * True while the device's location is known.
         */
        boolean hasDeviceLocation();

        /**
         * The logged-in phone number, "" without one.
         */
        String getUserPhone();

        /**
         * Runs an account row's action: 1 log in, 2 current booking, 3 booking history, 4 payment
         * setup, 5 delete account.
         */
        void onAccountRowSelected(int row);
    }
}
