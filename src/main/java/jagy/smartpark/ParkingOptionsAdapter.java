/*
 * Fills a fixed 13-row settings list in a drawer, bound to the DrawerListItemListener it is given.
 * getItemViewType maps row positions to four layouts: row 0 is a login button, rows 3 to 6 are
 * availability rows, rows 9 to 12 are dimension sliders, and rows 1, 2, 7 and 8 are plain checkbox
 * rows. OptionHolder looks up only the views its layout type has, so the others stay null and
 * onBindViewHolder branches on which views exist. Check rows read their state from the listener
 * and toggle it through onOptionChanged. Sliders turn the stored size into a progress value using
 * offsets and maxima, and report the new size when the drag ends.
 */
package jagy.smartpark;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jagy.smartpark.OptionsDrawer.DrawerListItemListener;

public class ParkingOptionsAdapter extends RecyclerView.Adapter<ParkingOptionsAdapter.OptionHolder> {

    /**
     * Cleared in onDetachedFromRecyclerView; the click and slider-move handlers check it for null
     * before use.
     */
    private DrawerListItemListener settings;
    // Seek bar minimum and range for length, breadth, height and weight, in steps of 10
    final int[] offsets = {150,50,100,50};
    /**
     * Indexed by position minus 9. Progress p stands for size (p + offset) × 10, so a length
     * slider with max 450 spans (0+150)×10 = 1500 up to (450+150)×10 = 6000.
     */
    final int[] maxima = {450,200,200,450};
    /**
     * Captured when holders are created and used by setTitle and by the login click, which casts
     * it to MainActivity.
     */
    private Context context;

    public ParkingOptionsAdapter(DrawerListItemListener settings) {
        // Ids are stable because getItemId returns the position and the row set never changes.
        setHasStableIds(true);
        this.settings = settings;
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        context = parent.getContext();
        // Stays 0 only for a view type outside 0 to 3, which getItemViewType never returns.
        int layout = 0;
        switch (viewType) {
            case 0:
                layout = R.layout.drawer_list_availability_options;
                break;
            case 1:
                layout = R.layout.drawer_list_carsize_options;
                break;
            case 2:
                layout = R.layout.drawer_list_dimension_options;
                break;
            case 3:
                layout = R.layout.drawer_list_register_button;
                break;
        }

        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new OptionHolder(view, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // The default of 1 covers rows 1, 2, 7 and 8.
        int type = 1;
        switch (position) {
            case 0:
                type = 3;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                type = 0;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                type = 2;
                break;
        }

        return type;
    }

    @Override
    public void onBindViewHolder(final OptionHolder holder, final int position) {

        // Row 0's layout has no title view (type 3 looks none up), so setTitle is skipped there.
        if (position != 0) setTitle(position, holder);

        // Row 0's button starts the login.
        if (position == 0) {
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) context).showLoginFragment(MainActivity.NAV_NONE);
                }
            });
        }

        // Only types 0 and 1 have a check button, i.e. rows 1 to 8.
        if (holder.checkButton != null) {

            if (position == 1) {
                if (!settings.isAvoidTollsOn())
                    holder.checkButton.setBackgroundResource(R.drawable.check_unticked_icon);
                else
                    holder.checkButton.setBackgroundResource(R.drawable.check_ticked_icon);
            }

            if (position == 2) {
                // A location priority of 100 shows unticked; any other value shows ticked.
                if (settings.getLocationPriority() == 100) holder.checkButton.setBackgroundResource(R.drawable.check_unticked_icon);
                else holder.checkButton.setBackgroundResource(R.drawable.check_ticked_icon);
            }

            // The raw position is passed to the listener, which must read rows 3 to 6 as the four
            // availability states.
            if (position >= 3 && position < 7) {
                if (!settings.isStatusShown(position))
                    holder.checkButton.setBackgroundResource(R.drawable.check_unticked_icon);
                else
                    holder.checkButton.setBackgroundResource(R.drawable.check_ticked_icon);
            }

            // Rows 7 and 8 likewise pass their position to isCarTypeOnly.
            if (position >= 7 && position < 9) {
                if (!settings.isCarTypeOnly(position))
                    holder.checkButton.setBackgroundResource(R.drawable.check_unticked_icon);
                else
                    holder.checkButton.setBackgroundResource(R.drawable.check_ticked_icon);
            }

            holder.checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tick follows what onOptionChanged returns. The 0 argument carries
                    // no slider value for these rows.
                    boolean result = true;
                    if (settings != null) {
                        result = settings.onOptionChanged(position, 0);
                    }
                    if (result) {
                        holder.checkButton.setBackgroundResource(R.drawable.check_ticked_icon);
                    }
                    else {
                        holder.checkButton.setBackgroundResource(R.drawable.check_unticked_icon);
                    }
                }
            });
        }

        // Only type 2 rows 9 to 12 have a slider, so position − 9 always indexes 0 to 3 in offsets
        // and maxima.
        if (holder.seekBar != null) {
            holder.seekBar.setMax(maxima[position - 9]);

            // Integer division drops the last digit. A stored length of 4200 gives 420, and
            // progress 420 − 150 = 270, shown as "4200 mm". SeekBar clamps values outside 0..max.
            int size = (int) (settings.getCarSize(position)) / 10;

            holder.seekBar.setProgress(size - offsets[position - 9]);
            // Stops the parent list or drawer from taking over the drag, and returns false so the
            // slider still handles the touch itself.
            holder.seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    holder.view.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            if (holder.number != null) {
                holder.number.setText(formatValue(position - 9, holder.seekBar.getProgress()));
            }
            // While dragging only the number text updates; the setting changes once, when the
            // touch ends.
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (settings != null) {
                        if (holder.number != null)
                            holder.number.setText(formatValue(position - 9, progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    // Converts progress back to a stored size: progress 270 on row 9 gives (270 +
                    // 150) × 10 = 4200.
                    settings.onOptionChanged(position, (seekBar.getProgress() + offsets[position - 9]) * 10);
                }
            });
        }

        if (holder.view != null) {
            int[] icons = {
                    R.drawable.map_marker_orange_xml,
                    R.drawable.map_marker_red_xml,
                    R.drawable.map_marker_blue_xml
            };
            int[] views = {
                    R.id.marker_image1,
                    R.id.marker_image2,
                    R.id.marker_image3
            };
            // Rows 4, 5 and 6 tint all three marker images orange, red and blue respectively,
            // using position − 4; row 3 keeps the images from its layout.
            if (position == 4 || position == 5 || position == 6) {
                for (int i = 0; i < 3; i++) {
                    ImageView v = (ImageView) holder.view.findViewById(views[i]);
                    v.setBackgroundResource(icons[position-4]);
                }
            }
        }
    }

    /**
     * Positions outside 1 to 12 fall through every case and set an empty title.
     */
    private void setTitle(int position, OptionHolder holder) {
        String value = "";
        switch (position) {
            case 1:
                value = context.getString(R.string.avoid_tolls);
                break;
            case 2:
                value = context.getString(R.string.location_accuracy);
                break;
            case 3:
                value = context.getString(R.string.parking_available);
                break;
            case 4:
                value = context.getString(R.string.parking_limited);
                break;
            case 5:
                value = context.getString(R.string.parking_full);
                break;
            case 6:
                value = context.getString(R.string.parking_unknown);
                break;
            case 7:
                value = context.getString(R.string.box_ok);
                break;
            case 8:
                value = context.getString(R.string.rv_ok);
                break;
            case 9:
                value = context.getString(R.string.length);
                break;
            case 10:
                value = context.getString(R.string.breadth);
                break;
            case 11:
                value = context.getString(R.string.height);
                break;
            case 12:
                value = context.getString(R.string.weight);
                break;
        }
        holder.title.setText(value);
    }

    /**
     * Index 0 to 2 are lengths in mm and index 3 is weight in kg. For example, weight progress 100
     * gives 100×10 + 50×10 = 1500 kg.
     */
    private String formatValue(int index, int number) {

        String result;
        if (index < 3) {
            result = String.valueOf(number*10 + offsets[index]*10) + " mm";
        }
        else {
            result = String.valueOf(number*10 + offsets[index]*10) + " kg";
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // This fixed count must match the positions handled in getItemViewType, setTitle and the
        // offsets and maxima arrays.
        return 13;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        settings = null;
    }

    /**
     * Which fields are filled depends on viewType: type 0 and type 1 set title and checkButton,
     * type 2 sets number, title and seekBar, and type 3 sets none.
     */
    public class OptionHolder extends RecyclerView.ViewHolder {

        public final View view;
        public TextView number, title;
        public SeekBar seekBar;
        public Button checkButton;
        public OptionHolder(View view, int viewType) {
            super(view);
            this.view = view;
            switch (viewType) {
                case 0:
                    title = (TextView) view.findViewById(R.id.drawerlist_text_title);
                    checkButton = (Button) view.findViewById(R.id.drawerlist_check_button);
                    break;
                case 1:
                    title = (TextView) view.findViewById(R.id.drawerlist_text_title);
                    checkButton = (Button) view.findViewById(R.id.drawerlist_check_button);
                    break;
                case 2:
                    number = (TextView) view.findViewById(R.id.dimension_text_number);
                    title = (TextView) view.findViewById(R.id.dimension_text_title);
                    seekBar = (SeekBar) view.findViewById(R.id.dimension_seekbar);
                    break;
                default:
                    break;
            }
            return;
        }
    }
}
