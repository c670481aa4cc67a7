/*
 * Shows the account settings. On tablets it reveals the terms, privacy and log-in/out rows and
 * routes their clicks to one handler. On phones it supplies a list of item types instead. The
 * log-in/out row chooses its action from whether a stored auth token exists, and
 * updateAccountItems keeps that row's label in step with the login state before the superclass
 * updates its own items.
 */
package com.sellalia.common.catalog.contentdetails;

import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.CatalogPrefs;

public class AccountSettingsFragment extends SettingsFragment implements View.OnClickListener {
  private TextView logInOutText;

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dropping the reference makes the null check in updateAccountItems skip label changes until
    // setupTabletLayout runs again.
    logInOutText = null;
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    // Menu preparation is handed to the host activity rather than to the superclass.
    activity.onPrepareOptionsMenu(menu);
  }

  @Override
  protected final void setupTabletLayout() {
    super.setupTabletLayout();
    View view = rootView.findViewById(R.id.terms_of_service_layout);
    // Each row may be absent from the layout, and a missing row is skipped.
    if (view != null) {
      view.setVisibility(View.VISIBLE);
      view.findViewById(R.id.terms_of_service).setOnClickListener(this);
    }
    view = rootView.findViewById(R.id.privacy_policy_layout);
    if (view != null) {
      view.setVisibility(View.VISIBLE);
      view.findViewById(R.id.privacy_policy).setOnClickListener(this);
    }
    view = rootView.findViewById(R.id.log_in_out_layout);
    if (view != null) {
      view.setVisibility(View.VISIBLE);
      // The click target is the inner log_in_out view, and its title_text child is kept so the
      // label can be swapped later.
      view = rootView.findViewById(R.id.log_in_out);
      view.setOnClickListener(this);
      logInOutText = (TextView) view.findViewById(R.id.title_text);
    }
  }

  @Override
  public void onClick(View view) {
    final int id = view.getId();
    if (id == R.id.terms_of_service) {
      showTermsOfService(activity);
    } else if (id == R.id.privacy_policy) {
      showPrivacyPolicy(activity);
    } else if (id == R.id.log_in_out) {
      // A non-empty token counts as logged in, so a click logs out. A null or empty token leads to
      // a login.
      if (!TextUtils.isEmpty(CatalogPrefs.getUserAuthToken(activity))) {
        logoutUser();
      } else {
        loginUser();
      }
    }
  }

  @Override
  protected final int[] getSectionIds() {
    // One section, with id 0, which createSections handles.
    return new int[]{ 0 };
  }

  @Override
  protected final SettingsItemFactory[] createSections(
      final int sectionId, final boolean isPhone) {
    switch (sectionId) {
      case 0:
        // The phone list holds both LOGIN and LOGOUT. The tablet list holds neither and uses the
        // log_in_out row instead.
        return isPhone ?
            new SettingsItemType[] {
                SettingsItemType.ABOUT_US_BUTTON, SettingsItemType.AUTO_PLAY, SettingsItemType.NOTIFICATIONS,
                SettingsItemType.LOGIN, SettingsItemType.LOGOUT } :
            new SettingsItemType[] {
                SettingsItemType.AUTO_PLAY, SettingsItemType.NOTIFICATIONS, SettingsItemType.ABOUT_US_SECTION,
                SettingsItemType.CONTACT_US };
    }
    // Any section id other than 0 yields null.
    return null;
  }

  @Override
  protected final void updateAccountItems(final boolean isLoggedIn) {
    if (logInOutText != null) {
      logInOutText.setText(isLoggedIn ?
          R.string.settings_item_account_logout_title
          : R.string.settings_item_account_login_title);
    }
    super.updateAccountItems(isLoggedIn);
  }
}
