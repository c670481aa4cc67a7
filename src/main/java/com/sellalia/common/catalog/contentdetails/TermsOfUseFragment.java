/*
 * Terms of use text page that handles its own links. A link target of "privacy" opens the privacy
 * policy, and other targets are ignored.
 */
package com.sellalia.common.catalog.contentdetails;

import com.sellalia.common.catalog.R;

public final class TermsOfUseFragment extends TextPageFragment implements TextPageFragment.LinkListener {
  @Override
  protected final void setupTabletLayout() {
    super.setupTabletLayout();
    // Links read linkListener when clicked, so setting it after the text is built still takes
    // effect.
    linkListener = this;
  }

  @Override
  protected final void setupPhoneLayout() {
    super.setupPhoneLayout();
    linkListener = this;
  }

  @Override
  protected final int getTitleRes() {
    return R.string.settings_item_terms_title;
  }

  @Override
  protected final int getContentRes() {
    return R.raw.terms_of_use;
  }

  @Override
  public final void onLinkClick(String url) {
    if (url.equals("privacy")) {
      activity.showFragment(new PrivacyPolicyFragment());
    }
  }
}
