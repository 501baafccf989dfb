/*
 * Binds a list of SocialNetwork entries to list rows, using one of three layouts per entry: a
 * connected row with a selection checkbox, a Facebook login row, or a generic login-button row for
 * Google and Twitch. User actions are passed on to the SocialDelegate, with one exception. Google
 * sign-in goes through an activity-result launcher registered at construction: the button opens an
 * account picker, and the returned account name goes to the Google entry to fetch a token. The
 * disabled flag only controls whether checkboxes on connected rows can be toggled.
 */
package com.zalnomex.pixemapp.social;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.login.DefaultAudience;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.AccountPicker;
import com.zalnomex.pixemapp.R;
import com.zalnomex.pixemapp.social.networks.Google;

import java.util.List;
import java.util.Objects;

public class SocialAdapter extends ArrayAdapter<SocialNetwork> {

    private static class SocialViewHolder {
        public TextView pseudo;
        public TextView text;
        public ImageView avatar;
        public CheckBox checkbox;
    }

    /**
     * Views of a not-connected row; button stays null for the Facebook layout, which uses its own
     * LoginButton instead.
     */
    private static class SocialViewNotConnectedHolder {
        public ImageView avatar;
        public ImageButton button;

    }

    private final List<SocialNetwork> socials;
    private final SocialDelegate delegate;

    /**
     * Unboxed in getView, so it must not be null when a connected row is bound.
     */
    private Boolean isDisabled;

    private final ActivityResultLauncher<Intent> googleResultLauncher;

    /**
     * A result without a data Intent is ignored.
     */
    private void onGoogleResult(ActivityResult result){
        Intent data = result.getData();
        if (data == null)
            return;
        // The account name goes to the entry at index 1 of the list, which is cast to Google, so
        // that position must hold a Google instance or the cast throws ClassCastException.
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        ((Google) socials.get(1)).getToken(accountName);
    }

    public SocialAdapter(Context context, List<SocialNetwork> users, ComponentActivity activity, SocialDelegate delegate, Boolean isDisabled) {
        super(context, 0, users);
        this.socials = users;
        this.delegate = delegate;
        this.isDisabled = isDisabled;

        // registerForActivityResult must be called before the activity reaches the STARTED state,
        // so the adapter has to be built early, for example in onCreate; registering later throws
        // IllegalStateException.
        googleResultLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onGoogleResult(result));
    }

    /**
     * Takes effect only for rows bound afterwards; nothing here asks the list to redraw rows
     * already shown.
     */
    public void setIsDisabled(boolean disabled) {
        isDisabled = disabled;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        SocialViewHolder holder;
        SocialViewNotConnectedHolder notConnectedHolder;

        SocialNetwork social = getItem(position);

        if (social == null)
            return convertView;

        // A connected entry always gets the checkbox layout, whatever its network; the network
        // name is checked only for entries that are not connected.
        if (social.getIsConnected()) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_social, parent, false);
            holder = (SocialViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new SocialViewHolder();
                holder.pseudo = convertView.findViewById(R.id.pseudo);
                holder.text = convertView.findViewById(R.id.text);
                holder.avatar = convertView.findViewById(R.id.avatar);
                convertView.setTag(holder);
            }
            holder.pseudo.setText(social.getPublicName());
            holder.text.setText(social.getNickname());
            holder.avatar.setImageDrawable(social.getLogo());

            holder.checkbox = convertView.findViewById(R.id.checkbox_social);
            // When disabled, the checkbox still shows the current selection but cannot be toggled.
            holder.checkbox.setEnabled(!isDisabled);
            holder.checkbox.setChecked(social.getIsSelected());
            // A new listener bound to this entry replaces any earlier one, so clicks are reported
            // against the entry shown now.
            holder.checkbox.setOnClickListener(new CheckListener(social));

        } else if (Objects.equals(social.getNetwork(), "facebook")) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_facebook_nonconnected, parent, false);
            notConnectedHolder = (SocialViewNotConnectedHolder) convertView.getTag();
            if (notConnectedHolder == null) {
                notConnectedHolder = new SocialViewNotConnectedHolder();
                notConnectedHolder.avatar = convertView.findViewById(R.id.avatar);
                convertView.setTag(notConnectedHolder);
            }
            notConnectedHolder.avatar.setImageDrawable(social.getLogo());
            // Permissions and audience are set on each bind, and the button is then handed to the
            // delegate, which is called again every time this row is bound.
            LoginButton loginButton = convertView.findViewById(R.id.facebook_button);
            loginButton.setReadPermissions("email");
            loginButton.setPublishPermissions("publish_video");
            loginButton.setDefaultAudience(DefaultAudience.EVERYONE);
            delegate.returnLoginButton(loginButton);
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_social_nonconnected, parent, false);
            notConnectedHolder = (SocialViewNotConnectedHolder) convertView.getTag();
            if (notConnectedHolder == null) {
                notConnectedHolder = new SocialViewNotConnectedHolder();
                notConnectedHolder.avatar = convertView.findViewById(R.id.avatar);
                convertView.setTag(notConnectedHolder);
            }
            // For a network other than google or twitch, the button keeps the layout's image and
            // gets no click listener.
            notConnectedHolder.button = convertView.findViewById(R.id.login_button);
            notConnectedHolder.avatar.setImageDrawable(social.getLogo());
            if (Objects.equals(social.getNetwork(), "google")) {
                notConnectedHolder.button.setImageResource(R.drawable.google_button);
                notConnectedHolder.button.setOnClickListener(GoogleButtonListener);
            } else if (Objects.equals(social.getNetwork(), "twitch")) {
                notConnectedHolder.button.setImageResource(R.drawable.twitch_button);
                notConnectedHolder.button.setOnClickListener(TwitchButtonListener);
            }
        }

        return convertView;
    }

    /**
     * Opens the system account chooser limited to accounts of type com.google; the chosen name
     * comes back through googleResultLauncher.
     */
    private final View.OnClickListener GoogleButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = AccountPicker.newChooseAccountIntent(null,
                    null,
                    new String[]{"com.google"},
                    false,
                    null,
                    null,
                    null,
                    null);
            googleResultLauncher.launch(intent); // See onGoogleResult for the account name callback
        }
    };

    /**
     * Twitch sign-in is left entirely to the delegate.
     */
    private final View.OnClickListener TwitchButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            delegate.openTwitchOauth();
        }
    };

    /**
     * Reads the checkbox after the click has toggled it, so the value passed is the new state;
     * updating the entry's selected flag is left to the delegate.
     */
    private class CheckListener implements View.OnClickListener {

        SocialNetwork social;

        public CheckListener(SocialNetwork social) {
            this.social = social;
        }

        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v;
            delegate.checkSocial(social, checkBox.isChecked());
        }
    }
}
