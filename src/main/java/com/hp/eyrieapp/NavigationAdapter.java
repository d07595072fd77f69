/*
 * Backs the drawer list: position 0 is a header, position 5 a divider, and every other position a
 * row drawn from parallel title and icon lists. A row's list index is its position minus 1 before
 * the divider and minus 2 after it, and selectedStates keeps at most one index highlighted. The
 * shared click listener toggles that highlight, then dispatches on the adapter position to a
 * toast, a web-page action, the log activity, settings, a help email or the About dialog.
 * clearSelection is public so code holding the adapter, such as showWifiAddress, can drop the
 * highlight.
 */
package com.hp.eyrieapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.eyrieapp.eyrieapp.AppMainEntryPointActivity;
import com.hp.eyrieapp.navigation.NavigationActions;
import com.hp.quorra.eyrieapp.unsecure.R;

import java.util.ArrayList;

// View types: 0 = header, 1 = navigation item, 2 = divider
public class NavigationAdapter extends RecyclerView.Adapter<NavigationAdapter.NavigationViewHolder> {

    private static final String[] supportEmails = new String[]{"support.one@mail.example", "support.two@mail.example"};
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<Drawable> icons = new ArrayList<>();
    private Context context;
    private String headerTitle;
    private int headerIconRes;

    /**
     * Title index, not adapter position, of the last row selected; clearSelection removes this
     * key.
     */
    private int selectedPosition = 1;
    /**
     * Keyed by title index; a true entry marks the highlighted row.
     */
    private SparseBooleanArray selectedStates;
    /**
     * Last tapped holder; clearSelection needs it to reset that row's background.
     */
    private NavigationViewHolder selectedHolder;

    public NavigationAdapter(Context context, ArrayList<String> navigationTitles, ArrayList<Drawable> navigationIcons,
                             String headerTitle, int headerIcon) {

        this.context = context;
        this.titles = navigationTitles;
        this.icons = navigationIcons;
        this.headerTitle = headerTitle;
        this.headerIconRes = headerIcon;

        selectedStates = new SparseBooleanArray(titles.size());
    }

    /**
     * With the header at 0, positions 1 to 4 show titles 0 to 3, and positions from 6 on show
     * titles from index 4.
     */
    private boolean isDivider(int position) {
        return position == 5;
    }

    private boolean isHeader(int position) {
        return position == 0;
    }

    private void sendHelpEmail() {
        // Opens a chooser for any app that handles plain-text sends, prefilled with recipients and
        // subject; context must be an Activity for the result call.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, supportEmails);
        i.putExtra(Intent.EXTRA_SUBJECT, "Help: Quorra App");
        ((Activity) context).startActivityForResult(Intent.createChooser(i, "Send Help Email"), 13);
    }

    private void showAboutDialog() {
        // Both the OK button and cancelling dismiss the dialog and clear the selection, so the
        // About entry is not left highlighted.
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about_dialog);

        Button dialogButton = (Button) dialog.findViewById(R.id.btnOK);

        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                clearSelection();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog1) {
                dialog.dismiss();
                clearSelection();
            }
        });
        dialog.show();
    }

    @Override
    public int getItemCount() {
        // For example, seven titles give nine rows: header, four items, divider and three items at
        // positions 0 to 8, the positions the click switch handles.
        return titles.size() + 2; // one extra for header and other for divider in menu
    }

    @Override
    public void onBindViewHolder(final NavigationViewHolder holder, int position) {


        if (holder.viewType == 1) {
            // Example: position 3 binds title 2, and position 7 binds title 5.
            int offset = (position > 4) ? 2 : 1;
            holder.rowText.setText(titles.get(position - offset));
            holder.rowIcon.setImageDrawable(icons.get(position - offset));
            // The highlight comes from selectedStates, so a recycled view shows the state of the
            // row it now displays.
            holder.backgroundView.setSelected(selectedStates.get(position - offset, false));
            holder.rowText.setOnClickListener(itemClickListener);
            holder.rowIcon.setOnClickListener(itemClickListener);
            holder.backgroundView.setOnClickListener(itemClickListener);
            // The tag lets the one shared listener find the row from whichever of the three views
            // was tapped.
            holder.rowText.setTag(holder);
            holder.rowIcon.setTag(holder);
            holder.backgroundView.setTag(holder);
        } else if (holder.viewType == 0) {
            holder.navigationLogo.setImageResource(headerIconRes);
            holder.navigationName.setText(headerTitle);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // These codes must match the ones onCreateViewHolder and the holder constructor test.
        if (isHeader(position)) {
            return 0;
        } else if (isDivider(position)) {
            return 2;
        }

        return 1;
    }

    @Override
    public NavigationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        if (viewType == 1) {

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_item_row, parent, false);
            return new NavigationViewHolder(v, viewType);

        } else if (viewType == 0) {

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_header, parent, false);
            return new NavigationViewHolder(v, viewType);

        } else if (viewType == 2) {

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_divider, parent, false);
            return new NavigationViewHolder(v, viewType);
        }

        // Reached only for a code other than 0, 1 or 2, which getItemViewType never returns.
        return null;
    }

    View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            selectedHolder = (NavigationViewHolder) v.getTag();

            // An adapter position such as 7 gives title index 5 through the offset below.
            int currentSelectedPosition = selectedHolder.getAdapterPosition();

            // items after the divider are shifted by one more position
            int offset = (currentSelectedPosition > 4) ? 2 : 1;

            // Clearing first keeps at most one entry selected, and notifyDataSetChanged rebinds
            // the rows so other highlights disappear. The tapped row's state is read before.
            boolean wasSelected = selectedStates.get(currentSelectedPosition - offset, false);
            selectedStates.clear();

            notifyDataSetChanged();

            // if this item is selected already unselect it; otherwise select
            // and unselect all others
            if (wasSelected) {
                selectedStates.delete(currentSelectedPosition - offset);
                selectedHolder.backgroundView.setSelected(false);
            } else {
                selectedStates.put(currentSelectedPosition - offset, true);
                selectedHolder.backgroundView.setSelected(true);
                // Recorded only on select, so clearSelection later removes this entry.
                selectedPosition = currentSelectedPosition - offset;
            }

            // Cases use adapter positions, so reordering the title array changes the labels but
            // not which action each position runs.
            switch (currentSelectedPosition) {
                case 1:
                    // show coming soon toast
                    Toast.makeText(context, "Coming soon...", Toast.LENGTH_SHORT).show();
                    // Nothing opens for this entry, so the highlight is dropped right away.
                    clearSelection();
                    break;
                case 2:
                    NavigationActions.openWifiDirectWebPage(context, NavigationAdapter.this);
                    break;
                case 3:
                    NavigationActions.openNetworkWebPage(context, NavigationAdapter.this);
                    break;
                case 4:
                    // launch logs activity
                    Intent quorraLogIntent = new Intent(context, QuorraLogActivity.class);
                    // context must be the main entry activity; the report goes under the same key
                    // QuorraLogActivity reads.
                    quorraLogIntent.putExtra("com.hp.quorra.log", ((AppMainEntryPointActivity) context).buildReport());
                    ((Activity) context).startActivityForResult(quorraLogIntent, 12);
                    break;
                case 6:
                    // open the settings page
                    ((Activity) context).startActivityForResult(new Intent(context, SettingsActivity.class), 15);
                    break;
                case 7:
                    // send email for help
                    sendHelpEmail();
                    break;
                case 8:
                    // show About option to user
                    showAboutDialog();
                    break;
                // Reached by any position above 8, when there are more titles than actions.
                default:
                    Toast.makeText(context, R.string.menu_option_not_supported, Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Only the selectedPosition key is removed, and the views are refreshed only after a row has
     * been tapped, since selectedHolder stays null until then.
     */
    public void clearSelection() {

        selectedStates.delete(selectedPosition);

        if (selectedHolder != null) {
            selectedHolder.backgroundView.setSelected(false);
            notifyDataSetChanged();
        }
    }

    /**
     * Only the fields for the holder's view type are looked up; the rest stay null.
     */
    public static class NavigationViewHolder extends RecyclerView.ViewHolder {
        TextView rowText;
        ImageView rowIcon;
        LinearLayout backgroundView;
        int viewType;
        TextView navigationName;
        ImageView navigationLogo;

        public NavigationViewHolder(View itemView, int viewType) {

            super(itemView);

            if (viewType == 1) {

                this.rowText = (TextView) itemView.findViewById(R.id.row_text);
                this.rowIcon = (ImageView) itemView.findViewById(R.id.row_icon);
                this.backgroundView = (LinearLayout) itemView.findViewById(R.id.background_item);
                this.viewType = 1;
            } else if (viewType == 0) {

                this.navigationName = (TextView) itemView.findViewById(R.id.navigation_name);
                this.navigationLogo = (ImageView) itemView.findViewById(R.id.navigation_logo);
                this.viewType = 0;
            } else if (viewType == 2) {
                this.viewType = 2;
            }

        }
    }
}
