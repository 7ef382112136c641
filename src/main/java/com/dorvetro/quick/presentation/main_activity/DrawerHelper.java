/*
 * Builds the main screen's navigation drawer with the MaterialDrawer library. It holds two
 * non-selectable items, Settings (identifier 1) and Delete all (identifier 2), under an account
 * header that shows the app name, a title string and an icon. The drawer is returned as an unbuilt
 * DrawerBuilder with no item click listener set here, so the caller must call build() and attach
 * any handling for the two items.
 */
package com.dorvetro.quick.presentation.main_activity;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.dorvetro.quick.R;

public class DrawerHelper {
    /**
     * context supplies strings and drawables, mainActivity is the activity that both the header
     * and the drawer attach to, and toolbar gets the drawer toggle.
     */
    public static DrawerBuilder builder(Context context, MainActivity mainActivity, Toolbar toolbar) {

        // Identifiers 1 and 2 are what a click listener uses to tell the items apart.
        // withSelectable(false) keeps neither highlighted after a tap, and the normal and selected
        // text colors are the same resource, so the text color never changes.
        PrimaryDrawerItem settings = new PrimaryDrawerItem()
                .withIcon(context.getResources().getDrawable(R.drawable.ic_settings_orange_24dp))
                .withName(R.string.settings_title)
                .withIdentifier(1)
                .withSetSelected(false)
                .withSelectedTextColorRes(R.color.drawer_items_text_color)
                .withTextColorRes(R.color.drawer_items_text_color)
                .withSelectable(false);

        PrimaryDrawerItem delete = new PrimaryDrawerItem()
                .withIcon(context.getResources().getDrawable(R.drawable.ic_delete_orange_24dp))
                .withName(R.string.delete_all)
                .withIdentifier(2)
                .withSetSelected(false)
                .withSelectedTextColorRes(R.color.drawer_items_text_color)
                .withTextColorRes(R.color.drawer_items_text_color)
                .withSelectable(false);

        // The header has one profile, and the selection list is disabled for a single profile, so
        // it shows no profile switcher.
        AccountHeader header = new AccountHeaderBuilder()
                .withActivity(mainActivity)
                .withHeaderBackground(context.getResources().getDrawable(R.drawable.yellow_background))
                .withSelectionListEnabledForSingleProfile(false)
                .addProfiles(
                        new ProfileDrawerItem()
                                .withName(context.getResources().getString(R.string.app_name))
                                .withEmail(context.getResources().getString(R.string.title))
                                .withIcon(context.getResources().getDrawable(R.drawable.eye_yellow))
                )
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    // Returns false, so the event is not marked as consumed and the library's
                    // default handling stays in place.
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        return false;
                    }
                })
                .build();

        // withSelectedItem(-1) starts with nothing selected, and withCloseOnClick closes the
        // drawer after an item tap.
        return new DrawerBuilder()
                .withActivity(mainActivity)
                .withToolbar(toolbar)
                .withSliderBackgroundColor(Color.WHITE)
                .withActionBarDrawerToggleAnimated(true)
                .withInnerShadow(false)
                .withCloseOnClick(true)
                .withAccountHeader(header)
                .withTranslucentStatusBar(false)
                .withSelectedItem(-1)
                .addDrawerItems(settings, delete);
    }
}
